/* Stand-in for the Play services location library (outside code): a current-location request. */
package currentlocation;

import android.os.Parcel;
import android.os.WorkSource;

import common.Parcelable;

public final class LocationRequestInternal implements Parcelable {
    public final int priority;
    public final long durationMillis;
    public final int granularity;
    public final long maxUpdateAgeMillis;
    public final boolean bypass;
    public final int throttleBehavior;
    public final WorkSource workSource;

    public LocationRequestInternal(int priority, long durationMillis, int granularity, long maxUpdateAgeMillis,
                                   boolean bypass, int throttleBehavior, WorkSource workSource) {
        this.priority = priority;
        this.durationMillis = durationMillis;
        this.granularity = granularity;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
        this.bypass = bypass;
        this.throttleBehavior = throttleBehavior;
        this.workSource = workSource;
    }

    /**
     * workSource is never written and read always returns null for it, whereas the library's
     * current-location request carries its work source through the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeLong(durationMillis);
        dest.writeInt(granularity);
        dest.writeLong(maxUpdateAgeMillis);
        dest.writeInt(bypass ? 1 : 0);
        dest.writeInt(throttleBehavior);
    }

    public static LocationRequestInternal read(Parcel source) {
        return new LocationRequestInternal(source.readInt(), source.readLong(), source.readInt(), source.readLong(),
                source.readInt() != 0, source.readInt(), null);
    }
}
