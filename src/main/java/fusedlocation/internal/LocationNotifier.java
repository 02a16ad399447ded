package fusedlocation.internal;

import android.location.Location;

/**
 * Delivers a Location to a d8.i_2 listener.
 */
final class LocationNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final Location location;

    @Override
    public final void b() {

    }

    @Override
    public final void a(Object obj) {
        ((d8.i_2)obj).a(this.location);
    }

    LocationNotifier(LocationListenerAdapter instance, Location loc) {
        this.location = loc;
    }
}
