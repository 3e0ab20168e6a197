/* Stand-in for the Play services listener library (outside code): holds a listener and its key, and
 * hands it each notification. */
package listeners;

import app.location.TaskWrapper;
import collectors.FlowCollector;

public final class ListenerHolder {
    public final FlowCollector listener;
    public final LocationRequestKey key;

    public ListenerHolder(FlowCollector listener) {
        this.listener = listener;
        this.key = new LocationRequestKey(listener);
    }

    public void notifyListener(TaskWrapper notifier) {
        notifier.onLocationResult(listener);
    }
}
