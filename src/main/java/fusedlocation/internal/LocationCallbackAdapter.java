/*
 * Binder-side LocationCallback that the manager registers with the service: each result or
 * availability update arriving over IPC is wrapped in a notifier and passed to the ListenerHolder,
 * which calls the app's LocationCallback. release clears the holder so later updates no longer
 * reach that callback.
 */
package fusedlocation.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

final class LocationCallbackAdapter extends LocationCallbackStub {
    private final ListenerHolder<LocationCallback> listenerHolder;

    LocationCallbackAdapter(ListenerHolder<LocationCallback> listener) {
        this.listenerHolder = listener;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        this.listenerHolder.notifyListener(new LocationResultNotifier(this, result));
    }

    public final synchronized void release() {
        this.listenerHolder.clear();
    }

    @Override
    public final void onLocationAvailability(LocationAvailability availability) {
        this.listenerHolder.notifyListener(new LocationAvailabilityNotifier(this, availability));
    }
}
