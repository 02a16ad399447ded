/*
 * Receiving side of GeofencerCallback: after BinderStub checks the descriptor, codes 1 to 3 read a
 * status int plus a string array or PendingIntent and call the matching result method; other codes
 * return false.
 */
package fusedlocation.internal;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class GeofencerCallbackStub extends BinderStub implements GeofencerCallback {

    public GeofencerCallbackStub() {
        super("com.google.android.gms.location.internal.IGeofencerCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int id, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (id) {
            case 1:
                // Arguments evaluate left to right, so the status is read before the array, as on
                // the wire.
                onAddGeofencesResult(data.readInt(), data.createStringArray());
                break;
            case 2:
                onRemoveGeofencesByIdsResult(data.readInt(), data.createStringArray());
                break;
            case 3:
                onRemoveGeofencesByPendingIntentResult(data.readInt(), ParcelHelper.createTypedObject(data, PendingIntent.CREATOR));
                break;
            default:
                return false;
        }

        return true;
    }
}
