/* Stand-in for the tasks library (outside code): binds task listeners to an activity, which cancels
 * them when it stops, so no result reaches a screen that is gone. */
package tasks;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityListenerRegistry implements LifecycleEventObserver {
    private static final Map<FragmentActivity, ActivityListenerRegistry> REGISTRIES = new WeakHashMap<>();
    private final List<TaskListener> listeners = new ArrayList<>();

    public static ActivityListenerRegistry forActivity(FragmentActivity activity) {
        synchronized (REGISTRIES) {
            ActivityListenerRegistry registry = REGISTRIES.get(activity);
            if (registry == null) {
                registry = new ActivityListenerRegistry();
                REGISTRIES.put(activity, registry);
                activity.getLifecycle().addObserver(registry);
            }
            return registry;
        }
    }

    public void register(TaskListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_STOP) return;
        synchronized (listeners) {
            for (TaskListener listener : listeners) listener.cancel();
            listeners.clear();
        }
    }
}
