package location;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import fusedlocation.internal.SessionEventListener;

/**
 * A remote call that sends a location settings request to the location client.
 */
final class LocationSettingsRequestCallback
implements RemoteCall {

    private final LocationRequestInternal request;

    /**
     * Creates a remote call for a request.
     * 
     * @param request The location request to send.
     */
    LocationSettingsRequestCallback(
            LocationRequestInternal request) {
                this.request = request;
    }

    /**
     * Sends the request to the location client.
     * 
     * @param client The location client.
     * @param taskSource The completion source for the settings response.
     * @throws RemoteException if the remote call fails.
     */
    @Override
    public final void accept(Object client, Object taskSource)
            throws RemoteException {
                LocationSettingsResponseCallback callback;
                SessionEventListener listener;
                TaskCompletionSource<LocationSettingsResponse> completer;
                // Both casts assume the framework hands over the fused client and the task's
                // completion source.
                listener = (SessionEventListener)client;
                completer = (TaskCompletionSource<LocationSettingsResponse>)taskSource;
                // The callback turns the result into task success or failure.
                callback = new LocationSettingsResponseCallback(completer);
                // The third argument is passed as null.
                listener.checkLocationSettings(this.request, callback, null);
    }
}
