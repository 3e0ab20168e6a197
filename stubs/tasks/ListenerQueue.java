/* Stand-in for the tasks library (outside code): the queue of listeners waiting on a task. A flush hands
 * the task to each queued listener once, in the order they were added. */
package tasks;

import java.util.ArrayDeque;

public final class ListenerQueue {
    private final ArrayDeque<TaskListener> queue = new ArrayDeque<>();
    private boolean flushing;

    public void add(TaskListener listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    public void flush(Task task) {
        synchronized (queue) {
            if (flushing) return;
            flushing = true;
        }
        while (true) {
            TaskListener next;
            synchronized (queue) {
                next = queue.poll();
                if (next == null) {
                    flushing = false;
                    return;
                }
            }
            next.onComplete(task);
        }
    }
}
