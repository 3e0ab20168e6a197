/* Stand-in for the host side of the fused location service: the binder to the Google Play services
 * app, which can't be had here. It answers each call that TaskWrapper sends from the device's
 * LocationManager: a missing location permission throws SecurityException, location turned off fails
 * the call, and otherwise the newest last-known location (or none) is the answer. */
package fused;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;

import common.CancelTokenStub;
import currentlocation.LocationRequestInternal;
import features.Feature;

public final class LocationServiceProxy {
    public static final String DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    /** The features that the service reports; they pick the call that requestCurrentLocation makes. */
    public static Feature[] features = {
            new Feature("location_updates_with_callback", 1), new Feature("get_current_location", 2)};
    public final String descriptor = DESCRIPTOR;
    private final Context context;

    public LocationServiceProxy(Context context) {
        this.context = context;
    }

    public Feature[] getFeatures() {
        return features;
    }

    public Parcel transactAndRead(Parcel data, int code) {
        transactNoReply(data, code);
        Parcel reply = Parcel.obtain();
        reply.writeStrongBinder(new CancelTokenStub());
        reply.setDataPosition(0);
        return reply;
    }

    /**
     * Unlike Binder.transact, where the caller keeps and recycles the data parcel, this recycles
     * it, so callers must not recycle it again.
     */
    public void transactNoReply(Parcel data, int code) {
        try {
            answer(data, code);
        } finally {
            data.recycle();
        }
    }

    private void answer(Parcel data, int code) {
        data.setDataPosition(0);
        data.enforceInterface(DESCRIPTOR);
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("La app no tiene permiso de ubicacion");
        }
        switch (code) {
            case 92: // current location, answered on the listener of the params
                if (data.readInt() != 0) LocationRequestInternal.read(data);
                data.readInt();
                answerCurrent((CurrentLocationCallback) ListenerParams.read(data).listener);
                return;
            case 87: // current location, answered on the callback binder
                if (data.readInt() != 0) LocationRequestInternal.read(data);
                answerCurrent((CurrentLocationCallback) data.readStrongBinder());
                return;
            case 88: { // listener registration with a status callback
                data.readInt();
                ListenerEntry entry = (ListenerEntry) ListenerParams.read(data).listener;
                if (data.readInt() != 0) LocationRequest.CREATOR.createFromParcel(data);
                register(entry, (StatusCallback) data.readStrongBinder());
                return;
            }
            case 59: { // location updates: operation 1 registers, 2 removes
                data.readInt();
                int operation = data.readInt();
                if (data.readInt() != 0) {
                    if (data.readInt() != 0) LocationRequest.CREATOR.createFromParcel(data);
                    for (int i = 0; i < 4; i++) data.readInt();
                    data.readLong();
                }
                ListenerEntry entry = (ListenerEntry) data.readStrongBinder();
                StatusCallback status = (StatusCallback) data.readStrongBinder();
                // Operation 2 is read and dropped; the real service would end the registration.
                if (operation == 1) register(entry, status);
                return;
            }
            default:
                throw new IllegalArgumentException("Unknown transaction " + code);
        }
    }

    /**
     * Answers at once with the newest last-known fix rather than a fresh one as the real service
     * computes; the request's fields are ignored.
     */
    private void answerCurrent(CurrentLocationCallback callback) {
        if (!locationManager().isLocationEnabled()) {
            callback.onResult(null, new IllegalStateException("Ubicacion desactivada"));
        } else {
            callback.onResult(lastLocation(), null);
        }
    }

    /**
     * Sends one result right after the success status and then nothing more, whereas the real
     * service keeps delivering updates until removed.
     */
    private void register(ListenerEntry entry, StatusCallback status) {
        if (!locationManager().isLocationEnabled()) {
            status.onStatus(new IllegalStateException("Ubicacion desactivada"));
            return;
        }
        status.onStatus(null);
        Location location = lastLocation();
        entry.onLocationResult(LocationResult.create(
                location == null ? Collections.<Location>emptyList() : Collections.singletonList(location)));
    }

    private Location lastLocation() {
        LocationManager manager = locationManager();
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
