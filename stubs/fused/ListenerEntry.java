/* Stand-in for the Play services location library (outside code): the binder of a registered
 * location listener; a result goes to the listener's holder. */
package fused;

import android.os.Binder;

import com.google.android.gms.location.LocationResult;

import app.location.TaskWrapper;
import collectors.FlowCollector;
import listeners.ListenerHolder;

public final class ListenerEntry extends Binder {
    public final FlowCollector holder;

    public ListenerEntry(FlowCollector holder) {
        this.holder = holder;
    }

    public void onLocationResult(LocationResult result) {
        ((ListenerHolder) holder.first).notifyListener(new TaskWrapper(25, result));
    }
}
