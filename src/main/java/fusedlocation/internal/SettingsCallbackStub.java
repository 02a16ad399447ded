package fusedlocation.internal;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server-side endpoint for settings results. Only transaction 1 is handled.
 */
public abstract class SettingsCallbackStub extends BinderStub implements SettingsCallback {

    public SettingsCallbackStub() {
        super("com.google.android.gms.location.internal.ISettingsCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int id, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (id != 1) {
            return false;
        } else {
            // The result may be absent.
            onSettingsResult(h0_2.b(data, d8.m_2.CREATOR));
            return true;
        }
    }
}
