/* Stand-in for the Kotlin coroutines runtime (outside code): where a suspend block's result goes. */
package coroutine;

public interface Completion {
}
