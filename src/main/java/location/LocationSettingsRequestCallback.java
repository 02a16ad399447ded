package location;

import android.os.RemoteException;

import fusedlocation.internal.SessionEventListener;

/**
 * A remote call that sends a location settings request to the location client.
 */
final class LocationSettingsRequestCallback
implements b7.i_2 {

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
                o8.l_2<LocationSettingsResponse> completer;
                // Both casts assume the framework hands over the fused client and the task's
                // completion source.
                listener = (SessionEventListener)client;
                completer = (o8.l_2<LocationSettingsResponse>)taskSource;
                // The callback turns the result into task success or failure.
                callback = new LocationSettingsResponseCallback(completer);
                // The third argument is passed as null.
                listener.checkLocationSettings(this.request, callback, null);
    }
}
