/*
 * Binder interface through which the service returns a LocationSettingsResult to the client.
 */
package fusedlocation.internal;

import android.os.IInterface;
import android.os.RemoteException;

import location.LocationSettingsResult;

public interface SettingsCallback extends IInterface {
    void onSettingsResult(LocationSettingsResult settingsResult) throws RemoteException;
}
