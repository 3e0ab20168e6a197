/* Stand-in for the Kotlin coroutines runtime (outside code): a suspend block with its own context. */
package coroutineimpl;

import coroutine.Completion;
import coroutine.ExecutionContext;

public abstract class SuspendBlock extends RestrictedSuspendBlock {
    public final ExecutionContext context;

    protected SuspendBlock(Completion completion, ExecutionContext context) {
        super(completion);
        this.context = context;
    }
}
