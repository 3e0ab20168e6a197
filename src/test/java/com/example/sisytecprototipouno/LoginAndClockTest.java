/*
 * Tests login, the stored session, tab navigation, the home screen built from ch.estado, and
 * clocking in and out, all through the real activities and ApiStandIn. Failures are checked
 * through the toast the app shows. These include stale local state that the server rejects and the
 * app then resyncs, an expired token that logs the user out, a missing device id, API error codes,
 * a stopped server and a network that is not validated.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.api.ApiError;
import app.home.HomeFragment;
import app.home.PermissionsFragment;
import app.home.ProfileFragment;
import delivery.NetworkResponse;
import server.ApiStandIn;

public class LoginAndClockTest extends AppTestBase {

    private SharedPreferences session() {
        return app.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    @Test
    public void loginStoresTheSessionAndAStoredTokenGoesStraightHome() throws Exception {
        // A wrong password starts no activity, shows the failure toast and stores no token.
        assertNull(login("ana", "mal"));
        assertEquals(app.getString(R.string.msg_login_failed), toast());
        assertNull(session().getString("token", null));

        Intent next = login("ana", "ana123");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ana", session().getString("userName", null));
        assertEquals("García López", session().getString("userApellido", null));
        assertEquals("ana@example.com", session().getString("userEmail", null));
        assertEquals("Ayuntamiento de Ejemplo", session().getString("userEntidad", null));
        assertEquals("600111222", session().getString("userTelefono", null));
        // The default of -1 makes this prove that 0 was actually stored, not just missing.
        assertEquals(0, session().getInt("userCht", -1));
        assertFalse(session().getString("token", "").isEmpty());

        // With a token stored, a new AuthActivity finishes itself and starts HomeActivity without
        // showing the form.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTabShowsItsFragmentAndHistoryOpensTheHoursTab() throws Exception {
        HomeActivity home = openHome("ana", "ana123");
        assertTrue(shown(home) instanceof HomeFragment);
        // settle lets the fragment transaction from the tab change commit before the shown
        // fragment is read.
        home.bottomNavigationView.setSelectedItemId(R.id.nav_profile);
        settle();
        assertTrue(shown(home) instanceof ProfileFragment);
        home.bottomNavigationView.setSelectedItemId(R.id.nav_home);
        settle();
        HomeFragment fragment = shown(home);
        // The history button switches the bottom navigation to the hours tab, which shows
        // PermissionsFragment.
        fragment.historyButton.performClick();
        settle();
        assertEquals(R.id.nav_hours, home.bottomNavigationView.getSelectedItemId());
        assertTrue(shown(home) instanceof PermissionsFragment);
    }

    @Test
    public void homeShowsTheUserAndTheStateFromChEstado() throws Exception {
        HomeFragment home = shown(openHome("ana", "ana123"));
        // Initials take the first letter of the stored name and of the stored surname field.
        assertEquals("AG", home.initialsView.getText().toString());
        assertEquals("Ana García López", home.nameView.getText().toString());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Same hour bands as the screen: 6 to 12 gives días, 13 to 20 gives tardes, and the rest
        // gives noches, so at 21:00 the expected text is Buenas noches.
        String greeting = hour >= 6 && hour < 13 ? "Buenos días," : hour >= 13 && hour < 21 ? "Buenas tardes," : "Buenas noches,";
        assertEquals(greeting, home.greetingView.getText().toString());
        // Matches text such as "Lunes, 5 De enero": a capitalised weekday, the day number, then
        // "De" and a lower-case month.
        assertTrue(home.dateView.getText().toString().matches("[A-ZÁÉ][a-zé]+, \\d{1,2} De [a-z]+"));
        assertEquals("Fuera", home.statusView.getText().toString());
        assertEquals("--:--", home.entryTimeView.getText().toString());
        assertEquals("2h 30m", home.exitTimeView.getText().toString());
        assertTrue(home.actionButton.isEnabled());
        assertEquals(app.getString(R.string.action_clock_in), home.actionLabelView.getText().toString());

        // Internet without validation counts as offline; onResume recomputes the state, disables
        // the button and shows status_unavailable.
        setNetwork(false);
        home.onResume();
        assertFalse(home.actionButton.isEnabled());
        assertEquals(app.getString(R.string.status_unavailable), home.actionLabelView.getText().toString());
    }

    @Test
    public void clockInThenOutWithTheIdKnownAndUnknown() throws Exception {
        HomeFragment home = shown(openHome("ana", "ana123"));
        // After a clock the app refreshes with ch.estado, which is why the last request is
        // ch.estado and carries no lat.
        home.actionButton.performClick();
        settle();
        assertEquals("Dentro", home.statusView.getText().toString());
        assertEquals(View.VISIBLE, home.statusDetailView.getVisibility());
        String entry = home.entryTimeView.getText().toString();
        assertTrue(entry.matches("\\d\\d:\\d\\d"));
        assertEquals("Entrada registrada a las " + entry, toast());
        assertEquals("ch.estado", lastRequest().getString("accion"));
        assertFalse(lastRequest().getJSONObject("data").has("lat"));

        home.actionButton.performClick();
        settle();
        assertEquals("Fuera", home.statusView.getText().toString());
        assertTrue(toast().startsWith("Salida registrada a las "));

        home.actionButton.performClick();
        settle();
        // The third tap opened a new entry; forgetting its id makes the next tap fetch it first.
        int open = home.openEntryId;
        home.openEntryId = -1;
        int before = ApiStandIn.received.size();
        // With no known id the app sends ch.estado first, then a ch.salida whose idr is the open
        // entry's id from the server.
        home.actionButton.performClick();
        settle();
        assertEquals("ch.estado", ApiStandIn.received.get(before).getString("accion"));
        assertEquals("ch.salida", ApiStandIn.received.get(before + 1).getString("accion"));
        assertEquals(open, ApiStandIn.received.get(before + 1).getJSONObject("data").getInt("idr"));
        assertEquals("Fuera", home.statusView.getText().toString());
    }

    @Test
    public void staleStateErrorsResyncAndAnExpiredSessionLogsOut() throws Exception {
        HomeActivity activity = openHome("ana", "ana123");
        HomeFragment home = shown(activity);
        home.actionButton.performClick();
        settle();

        // Local state is set to Fuera while the server still has an open entry, so the server
        // rejects the new entrada and the app resyncs to Dentro.
        home.currentStatus = "Fuera";
        home.actionButton.performClick();
        settle();
        assertEquals("Ya tenías una entrada abierta. Estado sincronizado.", toast());
        assertEquals("Dentro", home.statusView.getText().toString());

        int open = home.openEntryId;
        // A wrong idr is rejected, and the resync restores the real open id.
        home.openEntryId = open + 50;
        home.actionButton.performClick();
        settle();
        assertEquals("Ese fichaje ya no está abierto. Estado sincronizado.", toast());
        assertEquals(open, home.openEntryId);

        // An unknown token ends the session: the token is removed and AuthActivity starts with
        // FLAG_ACTIVITY_CLEAR_TASK, so no older screen stays behind it.
        session().edit().putString("token", "caducado").commit();
        home.actionButton.performClick();
        settle();
        assertEquals("Tu sesión ha caducado. Vuelve a iniciar sesión.", toast());
        assertNull(session().getString("token", null));
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue((auth.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void deviceAndConnectionErrorsShowTheirMessages() throws Exception {
        HomeFragment home = shown(openHome("ana", "ana123"));
        // With no device id, both clocking and syncing fail with ERCH001, and the button stays
        // disabled after the failed sync.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        home.actionButton.performClick();
        settle();
        assertEquals("Error técnico al fichar (ERCH001).", toast());
        home.onResume();
        settle();
        assertEquals("Error técnico al sincronizar (ERCH001).", toast());
        assertFalse(home.actionButton.isEnabled());

        // The code shown in the toast comes from the error field of the response body, here ERX9
        // in a 409.
        home.onClockError(new ApiError(new NetworkResponse(409, "{\"error\":\"ERX9\"}".getBytes(StandardCharsets.UTF_8))), "Entrada");
        assertEquals("Error al fichar (ERX9).", toast());

        // Once the server is stopped, requests fail to connect, and each path shows its own
        // connection message.
        ApiStandIn.stop();
        home.performClock("Entrada", null, null);
        settle();
        assertEquals("Error de conexión al fichar.", toast());
        // The entry time is filled first so the test can show that a failed refresh resets both
        // times to placeholders.
        home.entryTimeView.setText("09:00");
        home.refreshStatus();
        settle();
        assertEquals("No se pudo sincronizar el estado.", toast());
        assertEquals(app.getString(R.string.status_unavailable), home.actionLabelView.getText().toString());
        assertEquals("--:--", home.entryTimeView.getText().toString());
        assertEquals("--", home.exitTimeView.getText().toString());
    }

    @Test
    public void aTapWithoutNetworkSendsNothing() throws Exception {
        HomeFragment home = shown(openHome("ana", "ana123"));
        // The tap happens while offline, so nothing is sent and the offline label and toast are
        // shown.
        setNetwork(false);
        int before = ApiStandIn.received.size();
        home.actionButton.performClick();
        settle();
        assertEquals(before, ApiStandIn.received.size());
        assertFalse(home.actionButton.isEnabled());
        assertEquals(app.getString(R.string.msg_offline_attendance), home.actionLabelView.getText().toString());
        assertEquals(app.getString(R.string.msg_offline_attendance_toast), toast());
    }
}
