/*
 * Client view of the location manager service's binder interface; createServiceInterface returns
 * either a same-process implementation or FusedLocationServiceProxy, which sends each method as a
 * transaction.
 */
package fusedlocation.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.location.GeofencingRequest;

import location.LocationRequestInternal;

public interface FusedLocationService extends IInterface {
    void setMockModeEnabled(boolean p) throws RemoteException;

    void requestGeofences(GeofencingRequest geofencingRequestInternal, PendingIntent pendingIntent, GeofencerCallback geofencerCallbacks) throws RemoteException;

    void requestLocationUpdatesFromCallback(LocationRequestInternal request, SettingsCallback callback, String contextAttachTag) throws RemoteException;

    /**
     * FusedLocationManager uses this both to register and to remove update callbacks, the request
     * object telling which.
     */
    void sendRequest(LocationUpdateRequest request) throws RemoteException;

    @Deprecated
    Location getLastLocation() throws RemoteException;

    Location getLastLocationForPackage(String packageName) throws RemoteException;

    void registerFusedCallback(FusedLocationUpdateRequest request) throws RemoteException;
}
