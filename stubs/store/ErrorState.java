/* Stand-in for outside library code: a final state that holds an error. */
package store;

public final class ErrorState extends State {
    public final Throwable error;

    public ErrorState(long version, Throwable error) {
        super(version);
        this.error = error;
    }
}
