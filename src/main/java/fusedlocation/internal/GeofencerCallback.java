/*
 * Binder interface through which the service reports geofence add and remove outcomes, each with a
 * status code plus the affected request ids or PendingIntent.
 */
package fusedlocation.internal;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.RemoteException;

public interface GeofencerCallback extends IInterface {
    void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) throws RemoteException;

    void onRemoveGeofencesByIdsResult(int statusCode, String[] geofenceRequestIds) throws RemoteException;

    void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) throws RemoteException;
}
