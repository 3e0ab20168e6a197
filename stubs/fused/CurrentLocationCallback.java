/* Stand-in for the Play services location library (outside code): the binder that a current-location
 * answer comes back on. */
package fused;

import android.location.Location;
import android.os.Binder;

import tasks.TaskCompletionSource;

public final class CurrentLocationCallback extends Binder {
    public final TaskCompletionSource source;

    public CurrentLocationCallback(TaskCompletionSource source) {
        this.source = source;
    }

    public void onResult(Location location, Exception failure) {
        if (failure != null) {
            source.setException(failure);
        } else {
            source.setResult(location);
        }
    }
}
