/* Stand-in for the tasks library (outside code). */
package tasks;

public interface SuccessListener {
    void onSuccess(Object result);
}
