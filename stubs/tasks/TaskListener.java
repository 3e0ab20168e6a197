/* Stand-in for the tasks library (outside code): one listener queued on a task, run on its executor
 * once the task completes, unless it was cancelled first. */
package tasks;

import java.util.concurrent.Executor;

public class TaskListener {
    private final Executor executor;
    private final SuccessListener successListener;
    private final FailureListener failureListener;
    private volatile boolean cancelled;

    public TaskListener(Executor executor, SuccessListener listener) {
        this(executor, listener, null);
    }

    public TaskListener(Executor executor, FailureListener listener) {
        this(executor, null, listener);
    }

    TaskListener(Executor executor, SuccessListener successListener, FailureListener failureListener) {
        this.executor = executor;
        this.successListener = successListener;
        this.failureListener = failureListener;
    }

    public final void onComplete(Task task) {
        executor.execute(() -> {
            if (!cancelled) deliver(task);
        });
    }

    void deliver(Task task) {
        if (task.isSuccessful()) {
            if (successListener != null) successListener.onSuccess(task.getResult());
        } else if (failureListener != null) {
            failureListener.onFailure(task.getException());
        }
    }

    public final void cancel() {
        cancelled = true;
    }
}
