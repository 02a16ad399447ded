/*
 * Notifier that LocationCallbackAdapter hands to a ListenerHolder so a LocationAvailability update
 * reaches the held LocationCallback through the holder.
 */
package fusedlocation.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

/**
 * Delivers LocationAvailability to a LocationCallback. onNotifyListenerFailed() does nothing.
 */
final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {
    final LocationAvailability availability;

    @Override
    public final void onNotifyListenerFailed() {
    }

    /**
     * The holder supplies its listener, which must be a LocationCallback or the cast throws
     * ClassCastException.
     */
    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationAvailability(availability);
    }

    LocationAvailabilityNotifier(LocationCallbackAdapter instance, LocationAvailability av) {
        this.availability = av;
    }
}
