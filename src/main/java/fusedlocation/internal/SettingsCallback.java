package fusedlocation.internal;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * One-shot settings result callback.
 */
public interface SettingsCallback extends IInterface {
    void onSettingsResult(d8.m_2 settingsResult) throws RemoteException;
}
