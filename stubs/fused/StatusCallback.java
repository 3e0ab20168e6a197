/* Stand-in for the Play services location library (outside code): the binder that a registration's
 * status comes back on; a failure fails the source, success completes it. */
package fused;

import android.os.Binder;

import tasks.TaskCompletionSource;

public class StatusCallback extends Binder {
    public final Object owner;
    public final TaskCompletionSource source;

    public StatusCallback(Object owner, TaskCompletionSource source) {
        this.owner = owner;
        this.source = source;
    }

    public final void onStatus(Exception failure) {
        if (failure != null) {
            source.setException(failure);
        } else {
            source.setResult(null);
        }
    }
}
