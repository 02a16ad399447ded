package location;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * A client for calls to the location services API.
 */
public class FusedLocationProviderClient
extends a7.e_2<a7.a_2.d_2.c_2> {

    /**
     * Initializes a client.
     * 
     * @param activity The enclosing context for the client's actions.
     */
    public FusedLocationProviderClient(Activity activity) {
        // The client is bound to the activity and uses the shared location API with no options.
        super(activity, LocationApi.API,
                a7.a_2.d_2.a, a7.e_2.a_2.c);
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
                return f(com.google.android.gms.common.api.internal.h_2.a()
                        .b(new LocationSettingsRequestCallback(request))
                        .e(2426)
                        .a());
    }
}
