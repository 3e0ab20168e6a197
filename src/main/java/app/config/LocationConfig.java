/*
 * Holds the high-accuracy priority that LocationHelper passes in each current-location request.
 */
package app.config;

import com.google.android.gms.location.Priority;

/**
 * Prioridad con la que se pide la ubicacion al fichar.
 */
public final class LocationConfig {
    public static final int VALUE = Priority.PRIORITY_HIGH_ACCURACY;

    private LocationConfig() {
    }
}
