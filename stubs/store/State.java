/* Stand-in for outside library code: a versioned state that a StateHolder keeps. */
package store;

public abstract class State {
    public final long version;

    protected State(long version) {
        this.version = version;
    }
}
