/* Stand-in for outside library code: the state before any value. */
package store;

public final class InitialState extends State {
    public static final InitialState instance = new InitialState();

    private InitialState() {
        super(0L);
    }
}
