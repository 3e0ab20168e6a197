/* Stand-in for the tasks library (outside code). */
package tasks;

public interface FailureListener {
    void onFailure(Exception exception);
}
