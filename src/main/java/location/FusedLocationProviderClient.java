package location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

/**
 * A client for calls to the location services API.
 */
public class FusedLocationProviderClient
extends GoogleApi<Api.ApiOptions.NoOptions> {

    /**
     * Initializes a client.
     * 
     * @param activity The enclosing context for the client's actions.
     */
    public FusedLocationProviderClient(Activity activity) {
        // The client is bound to the activity and uses the shared location API with no options.
        super(activity, LocationApi.API,
                Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Sends a location settings request to the location service.
     * 
     * @param request Details on the request.
     * @return a task for the response.
     */
    public Task<LocationSettingsResponse> requestLocationUpdates(
            LocationRequestInternal request) {
                // The call is wrapped as a task built from the remote callback; 2426 is passed
                // unchanged as the method key.
                return doRead(TaskApiCall.<fusedlocation.internal.SessionEventListener, LocationSettingsResponse>builder()
                        .run(new LocationSettingsRequestCallback(request))
                        .setMethodKey(2426)
                        .build());
    }
}
