/* Stand-in for the Play services location library (outside code): the status binder of a listener
 * registration. */
package fused;

import tasks.TaskCompletionSource;

public final class ResultListener extends StatusCallback {
    public ResultListener(TaskCompletionSource source, ListenerEntry entry) {
        super(entry, source);
    }
}
