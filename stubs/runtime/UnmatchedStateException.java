/* Stand-in for outside library code: a state that no rule matches. */
package runtime;

public final class UnmatchedStateException extends IllegalStateException {
}
