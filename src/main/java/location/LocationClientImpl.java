/*
 * Gives the app the device's last known location as a Task. With Play services present, the read
 * runs as a TaskApiCall on the SessionEventListener client that LocationApi's API connects.
 * Without them, the task completes at once with LocationHelper's newest platform fix.
 */
package location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import app.attachment.AppUtils;
import com.gardafen.members.sdk.LocationHelper;
import fusedlocation.internal.SessionEventListener;

/** The app's fused location client over the location services API. */
public final class LocationClientImpl extends GoogleApi<Api.ApiOptions.NoOptions> {

    LocationClientImpl(Context context) {
        super(context, LocationApi.API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * The device's last location: asked of the location service through the connected client, or,
     * without Play services, the platform's newest fix (null when there is none).
     */
    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation() {
        // The check runs on every call, so the path is chosen per request, not when the client is
        // built.
        if (!AppUtils.hasPlayServices(getApplicationContext())) {
            try {
                return Tasks.forResult(LocationHelper.newestFix(getApplicationContext()));
            } catch (SecurityException e) {
                // A missing location permission comes back as a failed task rather than a thrown
                // exception, so callers handle both paths the same way.
                return Tasks.forException(e);
            }
        }
        return doRead(TaskApiCall.<SessionEventListener, Location>builder()
                .run((client, completer) -> completer.setResult(client.getLastLocation()))
                .build());
    }
}
