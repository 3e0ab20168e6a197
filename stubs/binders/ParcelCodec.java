/* Stand-in for the Play services parcel library (outside code): the presence flag written before an
 * optional parcelable. */
package binders;

public final class ParcelCodec {
    public static final int code = 1;

    private ParcelCodec() {
    }
}
