/*
 * Receives single locations from the service and passes each one to onLocationChanged.
 */
package fusedlocation.internal;

import android.location.Location;
import android.os.Parcel;
import android.os.RemoteException;

import location.ILocationListener;

/** The endpoint to which the location service sends single locations (transaction 1). */
public abstract class LocationListenerStub extends BinderStub implements ILocationListener {

    protected LocationListenerStub() {
        super("com.google.android.gms.location.ILocationListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only transaction 1 is decoded; any other code is reported as not handled.
        if (code != 1) {
            return false;
        }
        // The location is null when the sender wrote a 0 marker.
        onLocationChanged(ParcelHelper.createTypedObject(data, Location.CREATOR));
        return true;
    }
}
