/*
 * A one-shot location callback: the first location result completes the source with its last
 * location, then unregisters this callback from the client so that later updates do not reach it.
 */
package location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.TaskCompletionSource;

final class LocationUpdatesCallback
extends LocationCallback {
    final FusedLocationProviderClient registry;
    final TaskCompletionSource completer;

    LocationUpdatesCallback(FusedLocationProviderClient registry, TaskCompletionSource completer) {
        this.registry = registry;
        this.completer = completer;
    }

    @Override
    public final void onLocationAvailability(LocationAvailability availability) {
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        // trySetResult ignores the call if the task is already done, so a result that arrives
        // before removal takes effect does not throw.
        this.completer.trySetResult(result.getLastLocation());
        this.registry.removeLocationUpdates(this);
    }
}
