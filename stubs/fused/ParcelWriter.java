/* Stand-in for the Play services parcel library (outside code): writes an optional parcelable after
 * its presence flag. */
package fused;

import android.os.Parcel;

import binders.ParcelCodec;

public final class ParcelWriter {
    private ParcelWriter() {
    }

    public static void write(Parcel data, Object value) {
        if (value == null) {
            data.writeInt(0);
            return;
        }
        data.writeInt(ParcelCodec.code);
        if (value instanceof android.os.Parcelable) {
            ((android.os.Parcelable) value).writeToParcel(data, 0);
        } else {
            ((common.Parcelable) value).writeToParcel(data, 0);
        }
    }
}
