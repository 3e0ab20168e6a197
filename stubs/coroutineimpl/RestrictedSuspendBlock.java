/* Stand-in for the Kotlin coroutines runtime (outside code): a restricted suspend block, which hands
 * each incoming result through passResult. */
package coroutineimpl;

import coroutine.Completion;

public abstract class RestrictedSuspendBlock {
    public final Completion completion;

    protected RestrictedSuspendBlock(Completion completion) {
        this.completion = completion;
    }

    public abstract Object passResult(Object result);
}
