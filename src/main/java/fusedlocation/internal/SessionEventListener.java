/*
 * Provides the fused location client that API calls run on. The last location and update removal
 * are delegated to a FusedLocationManager, while the settings check is sent straight to the
 * service. The manager and this client share the same serviceConnector.
 */
package fusedlocation.internal;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationCallback;

import location.LocationRequestInternal;
import location.LocationSettingsResult;

/**
 * The connected fused location client that the location API's calls run on: the last location and
 * the removal of updates go through its FusedLocationManager, the settings check to the service.
 */
public final class SessionEventListener extends FusedLocationClient {
    /**
     * Created once per client and tied to its serviceConnector.
     */
    private final FusedLocationManager manager;

    public SessionEventListener(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks,
                                GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String clientName,
                                ClientSettings settings) {
        super(context, looper, callbacks, connectionFailedListener, clientName, settings);
        // Built after the superclass constructor, from the serviceConnector that the superclass
        // exposes.
        this.manager = new FusedLocationManager(context, this.serviceConnector);
    }

    public Location getLastLocation() throws RemoteException {
        // The last location is requested on behalf of this app's package.
        return this.manager.getLastLocationFor(getContext().getPackageName());
    }

    public void removeListener(ListenerHolder.ListenerKey<LocationCallback> listenerKey, FusedLocationCallback callback)
            throws RemoteException {
        this.manager.removeLocationUpdates(listenerKey, callback);
    }

    public void checkLocationSettings(LocationRequestInternal request,
                                      BaseImplementation.ResultHolder<LocationSettingsResult> resultHolder, String tag)
            throws RemoteException {
        // Checked first, so a disconnected client fails before the request is inspected.
        checkConnected();
        // A null request throws IllegalArgumentException.
        Preconditions.checkArgument(request != null, "locationSettingsRequest can't be null");
        // resultHolder is wrapped in a SettingsCallbackListener and passed along with the request
        // and tag.
        this.serviceConnector.a().requestLocationUpdatesFromCallback(request, new SettingsCallbackListener(resultHolder), tag);
    }
}
