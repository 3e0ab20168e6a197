/* Stand-in for outside library code: a state that holds a value. */
package store;

public final class ValueState extends State {
    public final Object value;

    public ValueState(long version, Object value) {
        super(version);
        this.value = value;
    }
}
