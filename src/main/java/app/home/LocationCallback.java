/*
 * Receives the result of a current-location task and turns it into a clock call on HomeFragment
 * with the stored clock type.
 */
package app.home;

import android.location.Location;
import android.util.Log;

import tasks.FailureListener;
import tasks.SuccessListener;

public final class LocationCallback implements SuccessListener, FailureListener {
    /**
     * Only read by onSuccess: 0 clocks without coordinates on a null location, and any other value
     * shows the location-required state instead.
     */
    public final int kind;
    public final HomeFragment fragment;
    public final String clockType;

    public LocationCallback(HomeFragment homeFragment, String clockType, int kind) {
        this.kind = kind;
        this.fragment = homeFragment;
        this.clockType = clockType;
    }

    @Override
    public void onSuccess(Object obj) {
        HomeFragment homeFragment = this.fragment;
        Location location = (Location) obj;
        switch (this.kind) {
            case 0:
                if (location != null) {
                    // Latitude and longitude are boxed to match the nullable pair that is passed
                    // when there is no fix.
                    homeFragment.performClock(this.clockType, Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
                    return;
                }
                homeFragment.performClock(this.clockType, null, null);
                return;
            default:
                if (location != null) {
                    homeFragment.performClock(this.clockType, Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
                    return;
                }
                homeFragment.showLocationRequired();
                return;
        }
    }

    /**
     * Failures ignore the kind and clock without coordinates after logging the exception.
     */
    @Override
    public void onFailure(Exception exc) {
        Log.e("Geo", "Error al obtener ubicación (best-effort)", exc);
        this.fragment.performClock(this.clockType, null, null);
    }
}
