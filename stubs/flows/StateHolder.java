/* Stand-in for outside library code: an atomically updated state cell; null is kept as NullMarker. */
package flows;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import symbols.NullMarker;

public final class StateHolder {
    public static final AtomicReferenceFieldUpdater<StateHolder, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(StateHolder.class, Object.class, "state");
    private volatile Object state;

    public StateHolder(Object initial) {
        state = initial == null ? NullMarker.VALUE : initial;
    }

    public boolean updateState(Object expected, Object next) {
        return stateUpdater.compareAndSet(this, expected, next);
    }
}
