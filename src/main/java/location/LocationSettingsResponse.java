/*
 * Wraps a LocationSettingsResult as a Response; getLocationSettingsStates reads the states
 * straight from the wrapped result on each call.
 */
package location;

import com.google.android.gms.common.api.Response;

/** The successful answer to a location settings check: the states of the location settings. */
public final class LocationSettingsResponse extends Response<LocationSettingsResult> {

    LocationSettingsResponse(LocationSettingsResult result) {
        super(result);
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return getResult().getSettingsStates();
    }
}
