package fusedlocation.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote location manager service operations. Every method may fail with RemoteException.
 */
public interface FusedLocationService extends IInterface {
    void setMockModeEnabled(boolean p) throws RemoteException;

    void requestGeofences(d8.g_2 geofencingRequestInternal, PendingIntent pendingIntent, GeofencerCallback geofencerCallbacks) throws RemoteException;

    void requestLocationUpdatesFromCallback(d8.k_2 request, SettingsCallback callback, String contextAttachTag) throws RemoteException;

    void sendRequest(a0_2 request) throws RemoteException;

    @Deprecated
    Location getLastLocation() throws RemoteException;

    Location getLastLocationForPackage(String packageName) throws RemoteException;

    void registerFusedCallback(FusedLocationUpdateRequest request) throws RemoteException;
}
