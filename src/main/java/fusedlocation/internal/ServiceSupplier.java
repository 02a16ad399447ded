package fusedlocation.internal;

import android.os.DeadObjectException;

/**
 * Supplies the connected service interface from the owning client.
 */
final class ServiceSupplier {

    final FusedLocationClient client;

    ServiceSupplier(FusedLocationClient client) {
        this.client=client;
    }

    public final FusedLocationService a() throws DeadObjectException {
        // The cast holds because createServiceInterface() always returns a FusedLocationService or a proxy for one.
        return (FusedLocationService) client.getService();
    }
}
