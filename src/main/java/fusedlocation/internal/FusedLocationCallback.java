/*
 * Binder interface delivering location results and flush completions to a client callback.
 */
package fusedlocation.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface FusedLocationCallback extends IInterface {
    void onLocationResult(FusedLocationResult result) throws RemoteException;

    void onFlush() throws RemoteException;
}
