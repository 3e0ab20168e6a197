/* Stand-in for the Play services parcel library (outside code): an object that writes itself into a Parcel. */
package common;

import android.os.Parcel;

public interface Parcelable {
    void writeToParcel(Parcel dest, int flags);
}
