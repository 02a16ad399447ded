/*
 * Packs a location-updates operation into a safe parcel for the location service. The factories
 * build removal requests, each naming exactly one target (a listener or a callback) plus an
 * optional result callback. writeToParcel writes every member under a fixed field id.
 */
package fusedlocation.internal;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import location.ILocationListener;
import location.LocationRequestData;

/**
 * A request to start (operation 1) or stop (operation 2) location updates, as sent to the location
 * service: the operation (id 1), the request (2), the listener (3), a pending intent (4), the
 * location callback (5) and the callback for the outcome (6).
 */
public final class LocationUpdateRequest extends AbstractSafeParcelable {
    /**
     * 1 starts updates, 2 stops them.
     */
    private final int operation;
    private final LocationRequestData request;
    /**
     * Listener, callback and result callback travel as raw binders so the service can call back
     * into this process.
     */
    private final IBinder listener;
    private final PendingIntent pendingIntent;
    private final IBinder callback;
    private final IBinder resultCallback;

    /**
     * Package-private, so callers outside this package build requests only through the factories.
     */
    LocationUpdateRequest(int operation, LocationRequestData request, IBinder listener, PendingIntent pendingIntent,
                          IBinder callback, IBinder resultCallback) {
        this.operation = operation;
        this.request = request;
        this.listener = listener;
        this.pendingIntent = pendingIntent;
        this.callback = callback;
        this.resultCallback = resultCallback;
    }

    /**
     * Stops updates for a listener: only the listener binder and, when given, the result
     * callback's binder are set.
     */
    static LocationUpdateRequest forListenerRemoval(ILocationListener listener, FusedLocationCallback resultCallback) {
        return new LocationUpdateRequest(2, null, listener.asBinder(), null, null,
                resultCallback == null ? null : resultCallback.asBinder());
    }

    /**
     * Stops updates for a location callback, identified by its stub rather than a listener.
     */
    static LocationUpdateRequest forCallbackRemoval(LocationCallbackStub callback, FusedLocationCallback resultCallback) {
        return new LocationUpdateRequest(2, null, null, null, callback,
                resultCallback == null ? null : resultCallback.asBinder());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.operation);
        // Null members are omitted (writeNull false), so a removal writes only ids 1, 3 or 5, and
        // 6 when a result callback exists.
        SafeParcelWriter.writeParcelable(out, 2, this.request, flags, false);
        SafeParcelWriter.writeIBinder(out, 3, this.listener, false);
        SafeParcelWriter.writeParcelable(out, 4, this.pendingIntent, flags, false);
        SafeParcelWriter.writeIBinder(out, 5, this.callback, false);
        SafeParcelWriter.writeIBinder(out, 6, this.resultCallback, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
