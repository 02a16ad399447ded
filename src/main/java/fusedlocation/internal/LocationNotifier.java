/*
 * Notifier queued on a ListenerHolder by LocationListenerAdapter; when the holder runs it, the
 * stored Location is passed to the listener's onLocationChanged.
 */
package fusedlocation.internal;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

/**
 * Delivers a Location to a LocationListener.
 */
final class LocationNotifier implements ListenerHolder.Notifier {
    final Location location;

    /**
     * A failed notification, such as after the holder was cleared, is ignored.
     */
    @Override
    public final void onNotifyListenerFailed() {

    }

    @Override
    public final void notifyListener(Object obj) {
        ((LocationListener)obj).onLocationChanged(this.location);
    }

    LocationNotifier(LocationListenerAdapter instance, Location loc) {
        this.location = loc;
    }
}
