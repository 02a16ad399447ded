/*
 * Sends fused location callbacks to a remote process, packing each call into a parcel and sending
 * it as one transaction with the code the receiving stub expects.
 */
package fusedlocation.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A fused location callback in another process, called through its binder with the codes that
 * FusedLocationCallbackStub reads (1 a result, 2 a flush).
 */
final class FusedLocationCallbackProxy extends ServiceProxy implements FusedLocationCallback {

    FusedLocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public void onLocationResult(FusedLocationResult result) throws RemoteException {
        Parcel data = this.obtainData();
        // A null result is written as a single 0 marker.
        ParcelHelper.writeTypedObject(data, result);
        // transact recycles both the data and the reply, so data must not be reused after this
        // call.
        this.transact(1, data);
    }

    @Override
    public void onFlush() throws RemoteException {
        // A flush carries only the interface token.
        this.transact(2, this.obtainData());
    }
}
