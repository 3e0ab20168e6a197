/*
 * Drives HomeActivity's profile tab against the ApiStandIn server and checks the app's reaction in
 * four areas. Saving edited name, surname and phone is checked through the request sent, the
 * toast, the "session" preferences and the home tab. Fields that fail validation show their errors
 * and send nothing. Logout clears the token and opens AuthActivity in a cleared task, whether the
 * request succeeds or not. The terms button either opens a browser intent or shows a toast.
 * openProfile stores the current HomeActivity in the activity field, which later tab switches,
 * started-activity checks and isFinishing read, so it must run first; ApiStandIn.stop() makes
 * every later request fail.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import app.api.ApiError;
import app.home.HomeFragment;
import app.home.ProfileFragment;
import app.network.ApiClient;
import server.ApiStandIn;

public class ProfileTest extends AppTestBase {

    private HomeActivity activity;

    /**
     * Logs in through openHome, selects the nav_profile tab and returns what shown gives for it;
     * each call replaces the activity field, so after a second call the checks look at the newer
     * HomeActivity.
     */
    private ProfileFragment openProfile(String user, String password) throws Exception {
        activity = openHome(user, password);
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_profile);
        settle();
        return shown(activity);
    }

    /**
     * The same "session" file that the assertions read for token, userName, userApellido and
     * userTelefono.
     */
    private SharedPreferences session() {
        return app.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Clicks save without settling, so callers that need the server's reply call settle()
     * themselves, while the validation test reads errors and the toast straight after the click.
     */
    private static void fill(ProfileFragment profile, String name, String surname, String phone) {
        profile.firstNameView.setText(name);
        profile.lastNameView.setText(surname);
        profile.phoneView.setText(phone);
        profile.getView().findViewById(R.id.saveProfileButton).performClick();
    }

    @Test
    public void savingValidDataUpdatesTheApiTheSessionAndTheScreens() throws Exception {
        // Fields start filled with ana's stored data, including the read-only email and entity.
        ProfileFragment profile = openProfile("ana", "ana123");
        assertEquals("Ana", profile.firstNameView.getText().toString());
        assertEquals("600111222", profile.phoneView.getText().toString());
        assertEquals("ana@example.com", profile.emailView.getText().toString());
        assertEquals("Ayuntamiento de Ejemplo", profile.entidadView.getText().toString());

        // " Anabel " reaches the request and session as "Anabel", so the name is trimmed;
        // "+34600-000.111" passes because it holds only digits and +, - and . characters.
        fill(profile, " Anabel ", "Ruiz", "+34600-000.111");
        settle();
        // The save is sent as accion "usuario.datos.set" with the fields under data as nom, ape
        // and mov.
        JSONObject data = lastRequest().getJSONObject("data");
        assertEquals("usuario.datos.set", lastRequest().getString("accion"));
        assertEquals("Anabel", data.getString("nom"));
        assertEquals("Ruiz", data.getString("ape"));
        assertEquals("+34600-000.111", data.getString("mov"));
        assertEquals("¡Datos guardados correctamente!", toast());
        assertEquals("Anabel", session().getString("userName", null));
        assertEquals("Ruiz", session().getString("userApellido", null));
        assertEquals("+34600-000.111", session().getString("userTelefono", null));
        assertEquals("Anabel", profile.firstNameView.getText().toString());

        // The home tab then shows first name and surname joined by one space, so the save reaches
        // that screen too.
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_home);
        settle();
        assertEquals("Anabel Ruiz", ((HomeFragment) shown(activity)).nameView.getText().toString());
        // The new surname must still be in the session after a fresh login.
        login("ana", "ana123");
        assertEquals("Ruiz", session().getString("userApellido", null));

        profile = openProfile("ana", "ana123");
        // "+-." holds only allowed symbols, so it passes the form check (no review toast) but the
        // API rejects it, and the session keeps the earlier surname Ruiz.
        fill(profile, "Ana", "García", "+-.");
        settle();
        assertEquals("La API rechazó el guardado.", toast());
        assertEquals("Ruiz", session().getString("userApellido", null));

        // With the server down the toast is the generic "Error al guardar.", not the rejection
        // message, so the two failure paths stay distinct.
        ApiStandIn.stop();
        fill(profile, "Ana", "García", "600111222");
        settle();
        assertEquals("Error al guardar.", toast());
    }

    @Test
    public void invalidFieldsShowTheirErrorsAndSendNothing() throws Exception {
        ProfileFragment profile = openProfile("ana", "ana123");
        // Count of requests the server has received so far; it must not grow across all the
        // invalid cases.
        int before = ApiStandIn.received.size();
        // Each row holds name, surname, phone, the field that must carry the error, and its
        // message. The limits are traced by going one past each: 21 characters for name and phone,
        // 31 for surname. "  " counts as empty, so surnames are trimmed before the check, and
        // "6OO" uses the letter O, which the allowed-character rule refuses.
        Object[][] cases = {
                {"", "Ruiz", "600", profile.firstNameView, "El nombre no puede estar vacío"},
                {"A".repeat(21), "Ruiz", "600", profile.firstNameView, "Máximo 20 caracteres"},
                {"Ana", "  ", "600", profile.lastNameView, "Los apellidos no pueden estar vacíos"},
                {"Ana", "R".repeat(31), "600", profile.lastNameView, "Máximo 30 caracteres"},
                {"Ana", "Ruiz", "", profile.phoneView, "El teléfono no puede estar vacío"},
                {"Ana", "Ruiz", "6".repeat(21), profile.phoneView, "Máximo 20 caracteres"},
                {"Ana", "Ruiz", "6OO", profile.phoneView, "Solo se permiten números y símbolos (+, -, .)"}};
        // Each row refills all three fields with only one of them invalid, so the error checked
        // belongs to that row alone.
        for (Object[] c : cases) {
            fill(profile, (String) c[0], (String) c[1], (String) c[2]);
            // String.valueOf turns the CharSequence error into a String; a missing error becomes
            // "null" and fails the comparison.
            assertEquals(c[4], String.valueOf(((EditText) c[3]).getError()));
            assertEquals("Por favor, revisa los errores en el formulario.", toast());
        }
        // Settling after the loop lets any request a case might have queued reach the server
        // before the count is compared.
        settle();
        assertEquals(before, ApiStandIn.received.size());
        // The first name got an error in the first row but is valid in the last, so a new save
        // attempt clears earlier errors.
        assertNull(profile.firstNameView.getError());
    }

    @Test
    public void logoutEndsTheSessionWhetherTheRequestSucceedsOrFails() throws Exception {
        // Runs the whole logout once with the server answering and once with it stopped, each from
        // a fresh login.
        for (boolean serverUp : new boolean[]{true, false}) {
            ProfileFragment profile = openProfile("ana", "ana123");
            // Kept so that reusing it after logout can be tried.
            String token = session().getString("token", null);
            if (!serverUp) ApiStandIn.stop();
            profile.getView().findViewById(R.id.logoutButton).performClick();
            settle();
            assertNull(session().getString("token", null));
            Intent auth = shadowOf(activity).getNextStartedActivity();
            assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
            // The mask checks that both flags are set and lets others be set too, so AuthActivity
            // opens in a new task with the old one cleared.
            assertTrue((auth.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            assertTrue(activity.isFinishing());
            if (serverUp) {
                assertEquals("usuario.logout.log", lastRequest().getString("accion"));
                // AtomicReference lets the listener lambdas store a result that the test reads
                // after settle().
                AtomicReference<String> code = new AtomicReference<>();
                JSONObject body = new JSONObject().put("accion", "ch.estado")
                        .put("data", new JSONObject().put("token", token).put("device_id", "x"));
                // Reusing the logged-out token must reach the error listener with a reply body
                // containing ERT541; if the success listener ran instead, code would hold "ok" and
                // the check would fail.
                ApiClient.post(app, body, token, response -> code.set("ok"), (ApiError error) ->
                        code.set(new String(error.networkResponse.data, StandardCharsets.UTF_8)));
                settle();
                assertTrue(code.get().contains("ERT541"));
            } else {
                startApp();
            }
        }
    }

    @Test
    public void termsOpenTheUrlOrToastWithoutABrowser() throws Exception {
        ProfileFragment profile = openProfile("ana", "ana123");
        profile.getView().findViewById(R.id.termsButton).performClick();
        // The first click runs while Robolectric still accepts any started intent, so an
        // ACTION_VIEW for url_terms is recorded.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app.getString(R.string.url_terms)), view.getData());

        // From here Robolectric throws ActivityNotFoundException when no activity matches an
        // intent, which sends the second click down the no-browser path to its toast.
        shadowOf(app).checkActivities(true);
        profile.getView().findViewById(R.id.termsButton).performClick();
        assertEquals("No se pudo abrir el navegador.", toast());
    }
}
