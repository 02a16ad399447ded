package location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

final class LocationUpdatesCallback
extends FieldBase {
    final LocationClientImpl registry;
    final o8.l_2 completer;

    LocationUpdatesCallback(LocationClientImpl registry, o8.l_2 completer) {
        this.registry = registry;
        this.completer = completer;
    }

    /**
     * Availability changes are ignored; only the first result matters here.
     */
    @Override
    public final void onLocationAvailability(LocationAvailability availability) {
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        // The first result completes the task, and the callback then unregisters itself, so it
        // handles a single update.
        this.completer.e(result.o0());
        this.registry.removeLocationUpdates(this);
    }
}
