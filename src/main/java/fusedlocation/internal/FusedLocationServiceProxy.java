package fusedlocation.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Client-side proxy. Every method writes its arguments in a fixed order, and the order and the
 * transaction code must match the remote side exactly.
 */
public final class FusedLocationServiceProxy extends a_2 implements FusedLocationService {

    @Override
    public final void setMockModeEnabled(boolean enabled) throws RemoteException {
        // Transaction 12 carries one boolean.
        android.os.Parcel data = this.p();
        h0_2.a(data, enabled);
        this.u(12, data);
    }

    @Override
    public final void requestGeofences(d8.g_2 request, PendingIntent pendingIntent, GeofencerCallback callback) throws RemoteException {
        // The order is request, then pendingIntent, then callback binder, sent as transaction 57.
        android.os.Parcel data = this.p();
        h0_2.c(data, request);
        h0_2.c(data, pendingIntent);
        h0_2.d(data, callback);
        this.u(57, data);
    }

    @Override
    public final void requestLocationUpdatesFromCallback(d8.k_2 request, SettingsCallback callback, String tag) throws RemoteException {
        // Transaction 63 takes the request, the callback binder, then a string slot.
        android.os.Parcel data = this.p();
        h0_2.c(data, request);
        h0_2.d(data, callback);
        data.writeString((String)null);
        this.u(63, data);
    }

    @Override
    public final void sendRequest(a0_2 request) throws RemoteException {
        android.os.Parcel data = this.p();
        h0_2.c(data, request);
        this.u(59, data);
    }

    @Deprecated
    @Override
    public final Location getLastLocation() throws RemoteException {
        // This call waits for a reply parcel. The reply is recycled only after the Location has
        // been read out of it.
        android.os.Parcel reply = this.r(7, this.p());
        Location location = (Location)h0_2.b(reply, Location.CREATOR);
        reply.recycle();
        return location;
    }

    @Override
    public final Location getLastLocationForPackage(String packageName) throws RemoteException {
        android.os.Parcel parcel = this.p();
        // The parcel variable is reused for the reply, which is the parcel that gets recycled.
        parcel.writeString(packageName);
        parcel = this.r(80, parcel);
        Location location = (Location)h0_2.b(parcel, Location.CREATOR);
        parcel.recycle();
        return location;
    }

    @Override
    public final void registerFusedCallback(FusedLocationUpdateRequest request) throws RemoteException {
        // Transaction 75 carries the parcelled update request.
        android.os.Parcel data = this.p();
        h0_2.c(data, request);
        this.u(75, data);
    }

    FusedLocationServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }
}
