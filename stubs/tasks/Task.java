/* Stand-in for the tasks library that the app's listeners were written against (outside code): a task
 * completes once, with a result or an exception, and then hands itself to the listeners queued on it. */
package tasks;

public final class Task {
    public final ListenerQueue listeners = new ListenerQueue();
    private final Object lock = new Object();
    private boolean complete;
    private Object result;
    private Exception exception;

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /**
     * In this stub an incomplete or failed task gives null here, unlike Play services, whose
     * getResult throws instead.
     */
    public Object getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public void setResult(Object value) {
        complete(value, null);
    }

    public void setException(Exception error) {
        complete(null, error);
    }

    /** Hands the task to its queued listeners if it has completed; else they wait for completion. */
    public void flushIfComplete() {
        synchronized (lock) {
            if (!complete) return;
        }
        listeners.flush(this);
    }

    private void complete(Object value, Exception error) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = error;
        }
        listeners.flush(this);
    }
}
