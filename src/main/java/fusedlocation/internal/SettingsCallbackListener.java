package fusedlocation.internal;

import android.os.RemoteException;

/**
 * One-shot settings listener. The reference is dropped after the first result.
 */
final class SettingsCallbackListener extends SettingsCallbackStub {
    private b7.c_2<d8.m_2> settingsListener;
    public SettingsCallbackListener(b7.c_2<d8.m_2> listener) {
        // A null listener throws at construction.
        d7.s_2.b(listener != null, "listener can't be null.");
        this.settingsListener = listener;
    }

    @Override
    public final void onSettingsResult(d8.m_2 settingsResult) throws RemoteException {
        this.settingsListener.a(settingsResult);
        // Clearing the reference means a second result would throw a NullPointerException.
        this.settingsListener = null;
    }
}
