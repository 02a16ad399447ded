package fusedlocation.internal;

import android.location.Location;

/**
 * Posts incoming Location values through its listener holder.
 */
final class LocationListenerAdapter extends d8.m0_2 {
    private com.google.android.gms.common.api.internal.d_2<d8.i_2> listenerHolder;

    @Override
    public final synchronized void F(Location location) {
        this.listenerHolder.c(new LocationNotifier(this, location));
    }
}
