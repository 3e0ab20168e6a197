/* Stand-in for the Play services location library (outside code): builds the LocationRequest of a
 * single update; the fields the public builder lacks stay on this builder. */
package currentlocation;

import android.os.WorkSource;

import com.google.android.gms.location.LocationRequest;

public final class LocationRequestBuilder {
    public final int priority;
    public final long intervalMillis;
    public long minUpdateIntervalMillis;
    public long durationMillis = Long.MAX_VALUE;
    public boolean bypass;
    public int throttleBehavior;
    public boolean waitForAccurateLocation;
    public WorkSource workSource;
    private int granularity;
    private long maxUpdateAgeMillis;

    public LocationRequestBuilder(int priority, long intervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minUpdateIntervalMillis = intervalMillis;
    }

    public void setGranularity(int granularity) {
        this.granularity = granularity;
    }

    public void setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
    }

    public LocationRequest build() {
        return new LocationRequest.Builder(priority, intervalMillis)
                .setMinUpdateIntervalMillis(minUpdateIntervalMillis)
                .setDurationMillis(durationMillis)
                .setGranularity(granularity)
                .setMaxUpdateAgeMillis(maxUpdateAgeMillis)
                .setWaitForAccurateLocation(waitForAccurateLocation)
                .build();
    }
}
