/*
 * Asks for the device's current location at high-accuracy priority and accepts a fix up to one
 * minute old. getCurrentLocation builds the request, hands it and a fresh completion source to
 * TaskWrapper, and returns the source's task at once.
 */
package app.location;

import android.app.Activity;
import android.content.Context;

import app.client.ClientOptionsHolder;
import app.client.ClientSettings;
import app.config.LocationConfig;
import currentlocation.LocationRequestInternal;
import fused.LocationService;
import tasks.Task;
import tasks.TaskCompletionSource;

/**
 * Cliente de ubicacion: pide la ubicacion actual del dispositivo para fichar.
 */
public final class LocationHelper extends LocationService {
    public static final String API = "LocationServices.API";

    /** Una ubicacion de hasta un minuto de antiguedad vale como actual. */
    public static final long MAX_UPDATE_AGE_MILLIS = 60_000L;

    public LocationHelper(Activity activity, Context context, String api,
                          ClientOptionsHolder options, ClientSettings settings) {
        super(context);
    }

    /**
     * Pide la ubicacion actual. La tarea termina con la ubicacion, con null si no hay ninguna, o con
     * la excepcion de una peticion fallida. Sin permiso de ubicacion lanza SecurityException.
     */
    public Task getCurrentLocation() {
        TaskCompletionSource source = new TaskCompletionSource();
        LocationRequestInternal request = new LocationRequestInternal(
                LocationConfig.VALUE, Long.MAX_VALUE, 0, MAX_UPDATE_AGE_MILLIS, false, 0, null);
        new TaskWrapper(15, request).requestCurrentLocation(this, source);
        // Returned before any location arrives, so callers learn the outcome by listening on the
        // task.
        return source.task;
    }
}
