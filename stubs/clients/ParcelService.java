/* Stand-in for the Play services client library (outside code): a remote service's binder and its
 * interface descriptor. */
package clients;

import android.os.IBinder;

public final class ParcelService {
    public final String descriptor;
    public final IBinder remote;

    public ParcelService(String descriptor, IBinder remote) {
        this.descriptor = descriptor;
        this.remote = remote;
    }
}
