/* Stand-in for androidx.core's accessibility internals (outside code): the node provider that serves
 * one wrapper. */
package accessibility;

import app.location.TaskWrapper;

public final class NodeProvider {
    public final TaskWrapper wrapper;

    public NodeProvider(TaskWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
