/*
 * Notifier created by LocationCallbackAdapter for each LocationResult; when the ListenerHolder
 * runs it, the result is passed to the held LocationCallback's onLocationResult.
 */
package fusedlocation.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Delivers a LocationResult to a LocationCallback. onNotifyListenerFailed() does nothing.
 */
final class LocationResultNotifier implements ListenerHolder.Notifier {

    final LocationResult result;

    @Override
    public final void onNotifyListenerFailed() {
    }

    /**
     * Casts the holder's listener to LocationCallback; any other type throws ClassCastException.
     */
    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationResult(result);
    }

    LocationResultNotifier(LocationCallbackAdapter instance, LocationResult result) {
        this.result = result;
    }
}
