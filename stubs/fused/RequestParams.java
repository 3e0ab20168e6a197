/* Stand-in for the Play services location library (outside code): a location request with its
 * registration options. */
package fused;

import android.os.Parcel;
import android.os.WorkSource;

import com.google.android.gms.location.LocationRequest;

import common.Parcelable;

public final class RequestParams implements Parcelable {
    public final LocationRequest request;
    public final WorkSource workSource;
    public final boolean hideFromAppOps;
    public final boolean forceCoarse;
    public final boolean bypass;
    public final boolean inaccurate;
    public final long expireAtMillis;

    public RequestParams(LocationRequest request, WorkSource workSource, boolean hideFromAppOps,
                         boolean forceCoarse, boolean bypass, boolean inaccurate, long expireAtMillis) {
        this.request = request;
        this.workSource = workSource;
        this.hideFromAppOps = hideFromAppOps;
        this.forceCoarse = forceCoarse;
        this.bypass = bypass;
        this.inaccurate = inaccurate;
        this.expireAtMillis = expireAtMillis;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWriter.write(dest, request);
        dest.writeInt(hideFromAppOps ? 1 : 0);
        dest.writeInt(forceCoarse ? 1 : 0);
        dest.writeInt(bypass ? 1 : 0);
        dest.writeInt(inaccurate ? 1 : 0);
        dest.writeLong(expireAtMillis);
    }
}
