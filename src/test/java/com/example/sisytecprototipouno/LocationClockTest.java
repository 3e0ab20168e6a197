/*
 * Drives clocking with location end to end. The Robolectric LocationManager shadow supplies GPS
 * fixes and turns location on or off, and the fine-location permission is granted or denied as
 * each test needs. clock taps the home action button, waits with settle and returns the first
 * request that tap produced. The tests cover the location-optional account (its login uses ana123)
 * and the location-required account (luis123), and a permission request answered both ways. They
 * also call locationHelper directly under several LocationServiceProxy.features settings to check
 * that every path completes or fails its Task, plus the argument checks in TaskWrapper.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.example.sisytecprototipouno.activities.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.home.HomeFragment;
import app.location.TaskWrapper;
import currentlocation.LocationRequestInternal;
import features.Feature;
import fused.LocationServiceProxy;
import server.ApiStandIn;
import tasks.Task;
import tasks.TaskCompletionSource;

public class LocationClockTest extends AppTestBase {
    /**
     * The exact toast the app shows when a required-location clock cannot get coordinates.
     */
    private static final String NO_LOCATION = "No se puede fichar sin ubicación. Actívala en Ajustes.";

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void deviceAt(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the LocationManager shadow for the GPS provider, which the app's
        // location code then picks up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private void locationEnabled(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    private JSONObject clock(HomeFragment home) throws Exception {
        // The count taken before the tap makes the result the first request of this tap, not a
        // later ch.estado refresh; null means the tap sent nothing.
        int before = ApiStandIn.received.size();
        home.actionButton.performClick();
        settle();
        return ApiStandIn.received.size() > before ? ApiStandIn.received.get(before) : null;
    }

    @Test
    public void optionalLocationIsSentWhenThereIsOneAndLeftOutOtherwise() throws Exception {
        grant();
        HomeFragment home = shown(openHome("ana", "ana123"));
        deviceAt(40.4168, -3.7038);
        JSONObject entrada = clock(home).getJSONObject("data");
        assertEquals(40.4168, entrada.getDouble("lat"), 1e-9);
        assertEquals(-3.7038, entrada.getDouble("lon"), 1e-9);
        // The second tap, with the state now inside, is a ch.salida and carries the same fix.
        JSONObject salida = clock(home);
        assertEquals("ch.salida", salida.getString("accion"));
        assertEquals(40.4168, salida.getJSONObject("data").getDouble("lat"), 1e-9);

        // With location off, the third tap still sends a ch.entrada, just without lat, because
        // this account's location is optional.
        locationEnabled(false);
        JSONObject failed = clock(home);
        assertEquals("ch.entrada", failed.getString("accion"));
        assertFalse(failed.getJSONObject("data").has("lat"));
    }

    @Test
    public void optionalLocationWithNoFixClocksWithoutCoordinates() throws Exception {
        grant();
        HomeFragment home = shown(openHome("ana", "ana123"));
        // No fix was ever simulated, yet the clock goes through without coordinates and the state
        // becomes Dentro.
        JSONObject entrada = clock(home);
        assertEquals("ch.entrada", entrada.getString("accion"));
        assertFalse(entrada.getJSONObject("data").has("lat"));
        assertEquals("Dentro", home.statusView.getText().toString());
    }

    @Test
    public void requiredLocationClocksOnlyWithCoordinates() throws Exception {
        grant();
        HomeFragment home = shown(openHome("luis", "luis123"));
        // Permission is granted but there is no fix yet, so the required-location account sends
        // nothing and gets the toast.
        assertNull(clock(home));
        assertEquals(NO_LOCATION, toast());

        locationEnabled(false);
        assertNull(clock(home));
        assertEquals(NO_LOCATION, toast());

        locationEnabled(true);
        deviceAt(41.3874, 2.1686);
        JSONObject entrada = clock(home).getJSONObject("data");
        assertEquals(41.3874, entrada.getDouble("lat"), 1e-9);
        assertEquals("Dentro", home.statusView.getText().toString());
    }

    @Test
    public void requiredLocationAsksForThePermission() throws Exception {
        // The fix is simulated once; the loop then runs the denied case and then the granted case,
        // each with a fresh login and home screen.
        deviceAt(41.3874, 2.1686);
        for (boolean granted : new boolean[]{false, true}) {
            HomeActivity activity = openHome("luis", "luis123");
            HomeFragment home = shown(activity);
            int before = ApiStandIn.received.size();
            home.actionButton.performClick();
            // Without the permission, the tap asks for it instead of clocking, and the clock waits
            // on the result.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            // The grant happens before the result is delivered, so the app's own permission check
            // after the callback also passes.
            if (granted) grant();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            settle();
            // The waiting clock type is cleared in both branches, so a later permission result
            // cannot replay it.
            assertNull(home.pendingClockType);
            if (!granted) {
                assertEquals(before, ApiStandIn.received.size());
                assertEquals(NO_LOCATION, toast());
            } else {
                JSONObject entrada = ApiStandIn.received.get(before);
                assertEquals("ch.entrada", entrada.getString("accion"));
                assertEquals(2.1686, entrada.getJSONObject("data").getDouble("lon"), 1e-9);
            }
        }
    }

    @Test
    public void theApiRejectsAClockWithoutTheRequiredLocation() throws Exception {
        HomeFragment home = shown(openHome("luis", "luis123"));
        // Storing 0 in userCht, the value the optional account gets at login, makes the app send
        // without coordinates. The server still rejects it for this account, so the state stays
        // Fuera.
        home.session.editor.putInt("userCht", 0).commit();
        JSONObject entrada = clock(home);
        assertFalse(entrada.getJSONObject("data").has("lat"));
        assertEquals("Tu cuenta exige ubicación para fichar. Actívala e inténtalo de nuevo.", toast());
        assertEquals("Fuera", home.statusView.getText().toString());
    }

    @Test
    public void everyServicePathCompletesTheTask() throws Exception {
        grant();
        HomeFragment home = shown(openHome("ana", "ana123"));
        deviceAt(43.2630, -2.9350);
        // Each array replaces LocationServiceProxy.features for one request, so every
        // configuration resolves the same fix through a different service path; the numbers are
        // passed as given.
        Feature[][] paths = {
                {new Feature("location_updates_with_callback", 1)},
                {new Feature("get_current_location", 2)},
                {new Feature("location_updates_with_callback", 0), new Feature("get_current_location", 1)}};
        for (Feature[] features : paths) {
            LocationServiceProxy.features = features;
            Task task = home.locationHelper.getCurrentLocation();
            settle();
            assertTrue(task.isSuccessful());
            assertEquals(43.2630, ((Location) task.getResult()).getLatitude(), 1e-9);
        }
        // After all three paths the helper's listener list is empty, so each path removes its
        // listener once it completes.
        assertTrue(home.locationHelper.listeners.isEmpty());

        locationEnabled(false);
        // With location off the Task completes as failed with an IllegalStateException instead of
        // never completing.
        Task failed = home.locationHelper.getCurrentLocation();
        settle();
        assertFalse(failed.isSuccessful());
        assertTrue(failed.getException() instanceof IllegalStateException);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, the call throws SecurityException at once rather than
        // returning a failed Task.
        assertThrows(SecurityException.class, () -> home.locationHelper.getCurrentLocation());
    }

    @Test
    public void theSingleUpdateRequestRejectsABadDurationOrThrottle() throws Exception {
        grant();
        HomeFragment home = shown(openHome("ana", "ana123"));
        // An empty feature list makes the proxy offer none of the service paths while TaskWrapper
        // is exercised directly.
        LocationServiceProxy.features = new Feature[0];
        IllegalArgumentException duration = assertThrows(IllegalArgumentException.class, () ->
                new TaskWrapper(15, new LocationRequestInternal(100, 0L, 0, 0L, false, 0, null))
                        .requestCurrentLocation(home.locationHelper, new TaskCompletionSource()));
        // The second constructor argument, 0, is the duration, and TaskWrapper rejects it with
        // exactly this message.
        assertEquals("durationMillis must be greater than 0", duration.getMessage());
        // This request differs from the first in the valid duration 1000 and the 3 in its sixth
        // argument, so with the duration accepted the 3 is what is rejected.
        assertThrows(IllegalArgumentException.class, () ->
                new TaskWrapper(15, new LocationRequestInternal(100, 1000L, 0, 0L, false, 3, null))
                        .requestCurrentLocation(home.locationHelper, new TaskCompletionSource()));
    }
}
