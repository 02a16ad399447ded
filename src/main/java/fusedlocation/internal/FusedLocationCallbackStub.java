/*
 * Receiving side of FusedLocationCallback: after BinderStub checks the descriptor, transaction 1
 * unparcels a FusedLocationResult and calls onLocationResult, 2 calls onFlush, and any other code
 * returns false so the transaction is reported as unhandled.
 */
package fusedlocation.internal;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class FusedLocationCallbackStub extends BinderStub
        implements FusedLocationCallback {

    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int transactionId, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (transactionId) {
            case 1: {
                onLocationResult(ParcelHelper.createTypedObject(data, FusedLocationResult.CREATOR));
                break;
            }

            case 2: {
                onFlush();
                break;
            }

            default: {
                return false;
            }
        }

        return true;
    }
}
