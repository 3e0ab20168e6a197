/*
 * Click handler for the home screen: action 0 clocks in or out, and any other action switches the
 * bottom navigation to the hours tab. The clock path first checks the network, picks Entrada or
 * Salida from the fragment's currentStatus, and then chooses how to get coordinates from the
 * userCht preference and the fine location permission. When location is mandatory, the path goes
 * through requestLocation or the permission prompt. Otherwise location is best-effort, and the
 * no-permission, security-error and task-failure cases end in performClock without coordinates.
 */
package app.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.sisytecprototipouno.R;
import com.example.sisytecprototipouno.activities.HomeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.concurrent.MainThreadExecutor;
import tasks.ActivityListenerRegistry;
import tasks.FailureListener;
import tasks.ListenerQueue;
import tasks.SuccessListener;
import tasks.Task;
import tasks.TaskExecutors;
import tasks.TaskListener;


public final class AttendanceClickListener implements View.OnClickListener {
    public final int action;
    public final HomeFragment fragment;

    public AttendanceClickListener(HomeFragment homeFragment, int action) {
        this.action = action;
        this.fragment = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        HomeFragment homeFragment = this.fragment;
        switch (action) {
            case 0:
                // When offline, the action is disabled with a message and a long toast, and no
                // request is made.
                if (!homeFragment.isNetworkAvailable()) {
                    homeFragment.setActionEnabled(homeFragment.getString(R.string.msg_offline_attendance), false);
                    Toast.makeText(homeFragment.requireContext(), homeFragment.getString(R.string.msg_offline_attendance_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                String clockType = "Entrada";
                // Only the exact status "Dentro" leads to Salida; any other value, null included,
                // clocks in.
                if ("Dentro".equals(homeFragment.currentStatus)) {
                    clockType = "Salida";
                }
                // A userCht of 2 makes location mandatory; a missing preference reads as 0, which
                // takes the best-effort path.
                boolean locationRequired = homeFragment.session.preferences.getInt("userCht", 0) == 2;
                boolean hasPermission = ContextCompat.checkSelfPermission(homeFragment.requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (locationRequired) {
                    if (hasPermission) {
                        homeFragment.requestLocation(clockType);
                        return;
                    }
                    // The clock type is stashed before the prompt, and AttendanceCallback.onActivityResult
                    // consumes it when the answer arrives.
                    homeFragment.pendingClockType = clockType;
                    homeFragment.permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                } else if (hasPermission) {
                    try {
                        // Success and failure listeners on the location task, bound to the activity lifecycle.
                        Task task = homeFragment.locationHelper.getCurrentLocation();
                        FragmentActivity activity = homeFragment.requireActivity();
                        // Kind 0 makes a null location still clock, just without coordinates.
                        LocationCallback successCallback = new LocationCallback(homeFragment, clockType, 0);
                        ListenerQueue listeners = task.listeners;
                        MainThreadExecutor executor = TaskExecutors.MAIN_THREAD;
                        // Both listeners run on the main-thread executor, share the task's
                        // listener queue and are registered with the activity's registry.
                        TaskListener successListener = new TaskListener(executor, (SuccessListener) successCallback);
                        listeners.add(successListener);
                        ActivityListenerRegistry.forActivity(activity).register(successListener);
                        task.flushIfComplete();
                        FragmentActivity activity2 = homeFragment.requireActivity();
                        // Registered only as a FailureListener, so its kind is not read:
                        // LocationCallback.onFailure logs and clocks without coordinates.
                        LocationCallback failureCallback = new LocationCallback(homeFragment, clockType, 1);
                        TaskListener failureListener = new TaskListener(executor, (FailureListener) failureCallback);
                        listeners.add(failureListener);
                        ActivityListenerRegistry.forActivity(activity2).register(failureListener);
                        task.flushIfComplete();
                    } catch (SecurityException e) {
                        Log.e("Geo", "Error de seguridad (best-effort)", e);
                        homeFragment.performClock(clockType, null, null);
                    }
                } else {
                    // No permission and location not required: clock straight away with null
                    // coordinates.
                    homeFragment.performClock(clockType, null, null);
                }
                return;
            default:
                // Navigation only happens inside HomeActivity with a bottomNavigationView present;
                // otherwise the click does nothing.
                if (homeFragment.requireActivity() instanceof HomeActivity) {
                    BottomNavigationView bottomNavigationView = homeFragment.requireActivity().findViewById(R.id.bottomNavigationView);
                    if (bottomNavigationView != null) {
                        bottomNavigationView.setSelectedItemId(R.id.nav_hours);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
