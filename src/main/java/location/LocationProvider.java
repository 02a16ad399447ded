/*
 * Hands out location clients: each getClient call builds a new LocationClientImpl for the given
 * context, and none is kept or reused.
 */
package location;

import android.content.Context;

/**
 * The location client of the app: its own fused location client (LocationClientImpl).
 */
public final class LocationProvider {

    private LocationProvider() {
    }

    public static LocationClientImpl getClient(Context context) {
        return new LocationClientImpl(context);
    }
}
