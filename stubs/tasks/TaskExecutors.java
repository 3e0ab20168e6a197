/* Stand-in for the tasks library (outside code): the executor that listeners run on. */
package tasks;

import app.concurrent.MainThreadExecutor;

public final class TaskExecutors {
    public static final MainThreadExecutor MAIN_THREAD = new MainThreadExecutor();

    private TaskExecutors() {
    }
}
