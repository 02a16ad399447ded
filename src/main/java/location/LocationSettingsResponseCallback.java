package location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Used to handle location settings results.
 */
final class LocationSettingsResponseCallback implements BaseImplementation.ResultHolder {

    /**
     * The completion source for the settings response task.
     */
    private final TaskCompletionSource<LocationSettingsResponse> completer;

    /**
     * Creates a callback to handle the result of a settings check.
     * 
     * @param completer The completion source for the response task.
     */
    public LocationSettingsResponseCallback(final TaskCompletionSource<LocationSettingsResponse> completer) {
        this.completer = completer;
    }

    /**
     * Completes the task with a response on success, otherwise fails it
     * with a resolvable or a plain API exception.
     * 
     * @param result The location settings result.
     */
    @Override
    public final void setResult(Object result) {
        final LocationSettingsResult locationSettingsResult =
                (LocationSettingsResult) result;

        Status status = locationSettingsResult.getStatus();
        // Success completes the task with the response. A resolvable failure becomes a resolvable
        // exception the caller can act on, and any other failure becomes a plain API exception.
        if (status.isSuccess()) {
            this.completer.setResult(new LocationSettingsResponse(
                    locationSettingsResult));
        } else if (status.hasResolution()) {
            this.completer.setException(new ResolvableApiException(status));
        } else {
            this.completer.setException(new ApiException(status));
        }
    }

    /**
     * A call that failed before any result came back is judged by the same rules as a result with
     * that status.
     */
    @Override
    public final void setFailedResult(Status status) {
        setResult(new LocationSettingsResult(status, null));
    }
}
