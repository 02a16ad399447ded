package fusedlocation.internal;

import android.os.DeadObjectException;

/**
 * Supplies the connected service interface from the owning client.
 */
final class ServiceSupplier implements e0_2<FusedLocationService> {

    final FusedLocationClient client;

    ServiceSupplier(FusedLocationClient client) {
        this.client=client;
    }

    @Override
    public final FusedLocationService a() throws DeadObjectException {
        // The cast holds because w() always returns a FusedLocationService or a proxy for one.
        return (FusedLocationService) client.H();
    }
}
