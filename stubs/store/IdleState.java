/* Stand-in for outside library code: a state with no value that takes any next state. */
package store;

public final class IdleState extends State {
    public IdleState(long version) {
        super(version);
    }
}
