/* Stand-in for the Play services location library (outside code): a location-updates call; operation 1
 * registers the listener, 2 removes it. */
package fused;

import android.os.IBinder;
import android.os.Parcel;

import common.Parcelable;

public final class UpdateRequest implements Parcelable {
    public final int operation;
    public final RequestParams params;
    public final IBinder pendingIntent;
    public final IBinder listener;
    public final IBinder legacyListener;
    public final IBinder callback;
    public final String tag;

    public UpdateRequest(int operation, RequestParams params, IBinder pendingIntent, IBinder listener,
                         IBinder legacyListener, IBinder callback, String tag) {
        this.operation = operation;
        this.params = params;
        this.pendingIntent = pendingIntent;
        this.listener = listener;
        this.legacyListener = legacyListener;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(operation);
        ParcelWriter.write(dest, params);
        dest.writeStrongBinder(listener);
        dest.writeStrongBinder(callback);
        dest.writeString(tag);
    }
}
