/* Stand-in for the tasks library (outside code): a queued listener told of any completion. */
package tasks;

import java.util.concurrent.Executor;

public final class CompletionListenerEntry extends TaskListener {
    private final TaskCompletable listener;

    public CompletionListenerEntry(Executor executor, TaskCompletable listener) {
        super(executor, null, null);
        this.listener = listener;
    }

    @Override
    void deliver(Task task) {
        listener.onComplete(task);
    }
}
