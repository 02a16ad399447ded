package location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

/**
 * The location client of the app: Play services' fused location provider.
 */
public final class LocationProvider {

    private LocationProvider() {
    }

    public static FusedLocationProviderClient getClient(Context context) {
        return LocationServices.getFusedLocationProviderClient(context);
    }
}
