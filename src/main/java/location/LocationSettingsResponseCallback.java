package location;

import com.google.android.gms.common.api.Status;

/**
 * Used to handle location settings results.
 */
final class LocationSettingsResponseCallback implements b7.c_2 {

    /**
     * The completion source for the settings response task.
     */
    private final o8.l_2<LocationSettingsResponse> completer;

    /**
     * Creates a callback to handle the result of a settings check.
     * 
     * @param completer The completion source for the response task.
     */
    public LocationSettingsResponseCallback(final o8.l_2<LocationSettingsResponse> completer) {
        this.completer = completer;
    }

    /**
     * Completes the task with a response on success, otherwise fails it
     * with a resolvable or a plain API exception.
     * 
     * @param result The location settings result.
     */
    @Override
    public final void a(Object result) {
        final LocationSettingsResult locationSettingsResult =
                (LocationSettingsResult) result;

        Status status = locationSettingsResult.getStatus();
        // Success completes the task with the response. A resolvable failure becomes a resolvable
        // exception the caller can act on, and any other failure becomes a plain API exception.
        if (status.s0()) {
            this.completer.c(new LocationSettingsResponse(
                    locationSettingsResult));
        } else if (status.r0()) {
            this.completer.b(new a7.i_2(status));
        } else {
            this.completer.b(new a7.b_2(status));
        }
    }
}
