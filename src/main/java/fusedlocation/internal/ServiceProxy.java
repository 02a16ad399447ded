/*
 * Serves as the base for client proxies. obtainData starts a parcel with the descriptor, a
 * subclass writes its arguments, and transact or transactForReply sends the call and handles
 * recycling. remote is the only state, and asBinder exposes it.
 */
package fusedlocation.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the client-side proxies: each call starts a data parcel under the interface's descriptor
 * and sends it as one transaction over the remote binder.
 */
public class ServiceProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected ServiceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        // The token lets the receiving side check which interface the call is meant for.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /** Sends the transaction and returns the reply, which the caller recycles; the data is recycled here. */
    protected final Parcel transactForReply(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes a blocking call that waits for the reply.
            this.remote.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // The reply is recycled before rethrowing so a failed call does not leak it.
            reply.recycle();
            throw e;
        } finally {
            // The data is recycled in every case, so callers must not touch it after sending.
            data.recycle();
        }
    }

    /** Sends the transaction when no value comes back. */
    protected final void transact(int code, Parcel data) throws RemoteException {
        // The reply is recycled at once because nothing is read from it.
        transactForReply(code, data).recycle();
    }
}
