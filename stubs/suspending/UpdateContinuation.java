/* Stand-in for outside library code: the continuation of a state update. */
package suspending;

public interface UpdateContinuation {
}
