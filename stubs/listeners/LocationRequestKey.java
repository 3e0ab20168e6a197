/* Stand-in for the Play services listener library (outside code): the key of a registered listener,
 * equal for the same listener object. */
package listeners;

public final class LocationRequestKey {
    public final Object listener;

    public LocationRequestKey(Object listener) {
        this.listener = listener;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocationRequestKey && ((LocationRequestKey) other).listener == listener;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(listener);
    }
}
