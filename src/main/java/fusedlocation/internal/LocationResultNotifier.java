package fusedlocation.internal;

import com.google.android.gms.location.LocationResult;

/**
 * Delivers a LocationResult to a d8.h_2 listener. b() does nothing.
 */
final class LocationResultNotifier implements com.google.android.gms.common.api.internal.d_2.b_2 {

    final LocationResult result;

    @Override
    public final void b() {
    }

    @Override
    public final void a(Object listener) {
        ((d8.h_2) listener).b(result);
    }

    LocationResultNotifier(LocationCallbackAdapter instance, LocationResult result) {
        this.result = result;
    }
}
