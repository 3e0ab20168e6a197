/* Stand-in for the HTTP request library (outside code): runs after a reply was delivered. */
package actions;

public interface PostDeliveryAction {
    void run();
}
