/* Stand-in for outside library code: stored in place of null where null can't be stored. */
package symbols;

public final class NullMarker {
    public static final Object VALUE = new Object();

    private NullMarker() {
    }
}
