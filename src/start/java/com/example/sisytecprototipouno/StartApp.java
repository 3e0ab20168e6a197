/*
 * Drives AuthActivity and HomeActivity end to end under Robolectric. The local API is started on
 * the api_url resource, and the device id and network state are set before the login form is
 * filled and clicked. ApiClient answers on a background thread and posts to the main looper. Each
 * wait loop therefore alternates idling the main looper with a short sleep until the expected
 * change shows.
 */
package com.example.sisytecprototipouno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.ApiStandIn;

/**
 * The start: runs the app in its host, Robolectric, against the API stand-in on this machine. It opens
 * the launcher (AuthActivity), prints its screen, logs in as a seeded user (-Duser, -Dpassword) and
 * prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiStandIn.start(app.getString(R.string.api_url));
        // A fixed ANDROID_ID makes device_id in every request body non-null and the same on each
        // run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d0e4b786");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as online and validated, so code that checks connectivity sees
        // a usable network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        print("AuthActivity", auth.getWindow().getDecorView());

        // The user and password system properties override the seeded defaults.
        auth.userField.setText(System.getProperty("user", "ana"));
        auth.passwordField.setText(System.getProperty("password", "ana123"));
        auth.loginButton.performClick();
        Intent next = null;
        // Runs up to 500 rounds of at least 10 ms each, about five seconds or more, and stops at
        // the first started activity.
        for (int i = 0; i < 500 && next == null; i++) {
            settle();
            next = shadowOf(auth).getNextStartedActivity();
        }
        // No started activity means login did not succeed, so the form is printed again.
        if (next == null) {
            print("AuthActivity", auth.getWindow().getDecorView());
            return;
        }
        // Builds HomeActivity from the intent AuthActivity started, because Robolectric does not
        // launch it by itself.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TextView status = home.findViewById(R.id.actionLabelView);
        // Waits while the label still shows the syncing text, for up to 500 rounds.
        for (int i = 0; i < 500 && status.getText().toString().equals(app.getString(R.string.status_syncing)); i++) {
            settle();
        }
        print("HomeActivity", home.getWindow().getDecorView());
        ApiStandIn.stop();
    }

    private static void settle() throws InterruptedException {
        // Runs posted main-thread work such as ApiClient deliveries, and the sleep gives the
        // request thread time to finish.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void print(String screen, View root) {
        System.out.println("==== " + screen + " ====");
        printTree(root);
    }

    private static void printTree(View view) {
        // A hidden view hides its whole subtree, so its children are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit texts are TextViews too. An empty one prints its hint in brackets,
            // and one with neither text nor hint prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (text.getText().length() > 0 || text.getHint() != null) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTree(((ViewGroup) view).getChildAt(i));
        }
    }
}
