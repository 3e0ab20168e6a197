/* Stand-in for the Play services location client (outside code): the registered listeners and the
 * binder to the location service. */
package fused;

import android.content.Context;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import features.Feature;
import listeners.LocationRequestKey;
import tasks.TaskCompletionSource;

public class LocationService {
    public final Map<LocationRequestKey, ListenerEntry> listeners = new HashMap<>();
    private final LocationServiceProxy service;

    public LocationService(Context context) {
        this.service = new LocationServiceProxy(context.getApplicationContext());
    }

    public Feature[] getAvailableFeatures() {
        return service.getFeatures();
    }

    public Object getService() {
        return service;
    }

    /** Drops the listener under the key and tells the service; the source gets whether it was there. */
    public void removeListener(LocationRequestKey key, TaskCompletionSource source) {
        ListenerEntry entry;
        synchronized (listeners) {
            entry = listeners.remove(key);
        }
        if (entry != null) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(service.descriptor);
            ParcelWriter.write(data, new UpdateRequest(2, null, null, entry, null, null, null));
            service.transactNoReply(data, 59);
        }
        source.setResult(entry != null);
    }
}
