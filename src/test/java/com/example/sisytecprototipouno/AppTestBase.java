/*
 * Starts each test from a fresh application, with ApiStandIn answering at the api_url resource, an
 * ANDROID_ID set and a network that reports internet and validation. Helpers log in through
 * AuthActivity, open HomeActivity with the intent the login starts, and wait through settle for
 * both background requests and main-looper work. They also read the last request ApiStandIn
 * received and the latest toast. Tests may overwrite the static LocationServiceProxy.features, so
 * each test's starting value is put back afterwards.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import features.Feature;
import fused.LocationServiceProxy;
import server.ApiStandIn;

/** Runs the app from its launcher against the API stand-in, with a validated network. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    /**
     * Read when the test instance is built, before any test body runs, so restoreFeatures puts
     * back the value from before the test.
     */
    private final Feature[] features = LocationServiceProxy.features;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before any activity exists, so requests made during setup already reach
        // ApiStandIn.
        ApiStandIn.start(app.getString(R.string.api_url));
        // A device id is present by default; LoginAndClockTest clears it to reach the ERCH001
        // error path.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        setNetwork(true);
    }

    @After
    public void restoreFeatures() {
        LocationServiceProxy.features = features;
    }

    protected void setNetwork(boolean validated) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Fresh capabilities on every call, so setNetwork(false) drops a VALIDATED flag added by
        // an earlier call instead of keeping it.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until no request is in flight and nothing is left to deliver. */
    protected static void settle() throws InterruptedException {
        // At most 2000 rounds with a 5 ms sleep, about 10 seconds plus the idle time, before the
        // test fails.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The check runs twice: idling the looper can deliver a response that starts a new
            // request, such as the ch.estado refresh after a clock, so a second idle must also
            // find nothing running.
            if (!requestRunning()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!requestRunning()) return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("requests still running");
    }

    private static boolean requestRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // In-flight requests are recognised only by a live thread named ApiClient; work on a
            // thread with any other name is not waited for.
            if (thread.getName().equals("ApiClient") && thread.isAlive()) return true;
        }
        return false;
    }

    /** Logs in on AuthActivity with no stored session; returns the intent it starts, or null. */
    protected Intent login(String user, String password) throws InterruptedException {
        // The session is cleared first because AuthActivity skips the form and goes home when a
        // token is stored.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.userField.setText(user);
        auth.passwordField.setText(password);
        auth.loginButton.performClick();
        settle();
        // Null when the login failed and no activity was started.
        return shadowOf(auth).getNextStartedActivity();
    }

    protected HomeActivity openHome(String user, String password) throws InterruptedException {
        Intent next = login(user, password);
        assertNotNull(next);
        // HomeActivity is built from the intent the login started, as it would be launched in the
        // app.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        settle();
        return home;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(HomeActivity home) {
        return (T) home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected static JSONObject lastRequest() {
        // Fails with an index exception if ApiStandIn has received nothing yet.
        return ApiStandIn.received.get(ApiStandIn.received.size() - 1);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
