package fusedlocation.internal;

import com.google.android.gms.location.LocationAvailability;

/**
 * Delivers LocationAvailability to a d8.h_2 listener. b() does nothing.
 */
final class LocationAvailabilityNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {
    final LocationAvailability availability;

    @Override
    public final void b() {
    }

    @Override
    public final void a(Object listener) {
        ((d8.h_2) listener).a(availability);
    }

    LocationAvailabilityNotifier(LocationCallbackAdapter instance, LocationAvailability av) {
        this.availability = av;
    }
}
