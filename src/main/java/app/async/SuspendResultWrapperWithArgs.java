/*
 * Continuation block built from a Completion and an ExecutionContext, both handed to SuspendBlock;
 * passResult sends each result through ResultChecks.throwOnFailure and returns it unchanged.
 */
package app.async;

import coroutine.Completion;
import coroutine.ExecutionContext;
import coroutineimpl.SuspendBlock;
import results.ResultChecks;

public final class SuspendResultWrapperWithArgs extends SuspendBlock {
    public SuspendResultWrapperWithArgs(Completion completion, ExecutionContext context) {
        super(completion, context);
    }

    @Override
    public final Object passResult(Object obj) {
        ResultChecks.throwOnFailure(obj);
        return obj;
    }
}
