/*
 * One-shot SettingsCallback that passes the service's LocationSettingsResult to a ResultHolder.
 */
package fusedlocation.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.internal.Preconditions;

import location.LocationSettingsResult;

final class SettingsCallbackListener extends SettingsCallbackStub {
    private BaseImplementation.ResultHolder<LocationSettingsResult> settingsListener;
    public SettingsCallbackListener(BaseImplementation.ResultHolder<LocationSettingsResult> listener) {
        // Fails fast with IllegalArgumentException rather than on the first callback.
        Preconditions.checkArgument(listener != null, "listener can't be null.");
        this.settingsListener = listener;
    }

    @Override
    public final void onSettingsResult(LocationSettingsResult settingsResult) throws RemoteException {
        this.settingsListener.setResult(settingsResult);
        // Nulling the holder makes the result deliverable once; a second callback would throw
        // NullPointerException.
        this.settingsListener = null;
    }
}
