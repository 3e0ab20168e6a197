/* Stand-in for the tasks library (outside code): told of a task's completion, success or failure. */
package tasks;

public interface TaskCompletable {
    void onComplete(Task task);
}
