/*
 * Forwards each Location received over binder to the held LocationListener via a LocationNotifier.
 */
package fusedlocation.internal;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

final class LocationListenerAdapter extends LocationListenerStub {
    private final ListenerHolder<LocationListener> listenerHolder;

    LocationListenerAdapter(ListenerHolder<LocationListener> listener) {
        this.listenerHolder = listener;
    }

    /**
     * Synchronized on the adapter, so concurrent deliveries are handed to the holder one at a
     * time.
     */
    @Override
    public final synchronized void onLocationChanged(Location location) {
        this.listenerHolder.notifyListener(new LocationNotifier(this, location));
    }
}
