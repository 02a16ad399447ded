package fusedlocation.internal;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

/**
 * Wraps a listener holder so that service callbacks are posted through it as notifiers.
 */
final class LocationCallbackAdapter extends d8.j0_2 {
    private final com.google.android.gms.common.api.internal.d_2<d8.h_2> listenerHolder;

    LocationCallbackAdapter(com.google.android.gms.common.api.internal.d_2<d8.h_2> listener) {
        this.listenerHolder = listener;
    }

    @Override
    public final void O(LocationResult result) {
        this.listenerHolder.c(new LocationResultNotifier(this, result));
    }

    /**
     * After release, the holder no longer delivers to its listener.
     */
    public final synchronized void release() {
        this.listenerHolder.a();
    }

    @Override
    public final void n0(LocationAvailability availability) {
        this.listenerHolder.c(new LocationAvailabilityNotifier(this, availability));
    }
}
