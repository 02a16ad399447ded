/*
 * Receiving side of SettingsCallback: transaction 1 unparcels a LocationSettingsResult and calls
 * onSettingsResult; any other code returns false so it is reported unhandled.
 */
package fusedlocation.internal;

import android.os.Parcel;
import android.os.RemoteException;

import location.LocationSettingsResult;

public abstract class SettingsCallbackStub extends BinderStub implements SettingsCallback {

    public SettingsCallbackStub() {
        super("com.google.android.gms.location.internal.ISettingsCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int id, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (id != 1) {
            return false;
        } else {
            onSettingsResult(ParcelHelper.createTypedObject(data, LocationSettingsResult.CREATOR));
            return true;
        }
    }
}
