/* Stand-in for the Kotlin coroutines runtime (outside code): the context a suspend block runs in. */
package coroutine;

public interface ExecutionContext {
}
