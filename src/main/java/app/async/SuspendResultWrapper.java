/*
 * Continuation block built from a Completion whose passResult sends each result through
 * ResultChecks.throwOnFailure, then returns that same object unchanged.
 */
package app.async;

import coroutine.Completion;
import coroutineimpl.RestrictedSuspendBlock;
import results.ResultChecks;

public final class SuspendResultWrapper extends RestrictedSuspendBlock {
    public SuspendResultWrapper(Completion completion) {
        super(completion);
    }

    @Override
    public final Object passResult(Object obj) {
        ResultChecks.throwOnFailure(obj);
        return obj;
    }
}
