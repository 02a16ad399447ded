/*
 * Cross-process FusedLocationService. Each method takes an argument parcel from obtainData, writes
 * its arguments in the order the service reads them and sends it under a fixed transaction code;
 * calls with no result use transact, while the two location getters use transactForReply, decode a
 * Location from the reply and recycle the reply themselves.
 */
package fusedlocation.internal;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.location.GeofencingRequest;

import location.LocationRequestInternal;

public final class FusedLocationServiceProxy extends ServiceProxy implements FusedLocationService {

    @Override
    public final void setMockModeEnabled(boolean enabled) throws RemoteException {
        android.os.Parcel data = this.obtainData();
        ParcelHelper.writeBoolean(data, enabled);
        // Transaction codes are part of the wire contract; changing one routes the call to a
        // different remote method.
        this.transact(12, data);
    }

    @Override
    public final void requestGeofences(GeofencingRequest request, PendingIntent pendingIntent, GeofencerCallback callback) throws RemoteException {
        android.os.Parcel data = this.obtainData();
        ParcelHelper.writeTypedObject(data, request);
        ParcelHelper.writeTypedObject(data, pendingIntent);
        // The callback travels as a binder, so the service can call back into this process with
        // the outcome.
        ParcelHelper.writeStrongInterface(data, callback);
        this.transact(57, data);
    }

    @Override
    public final void requestLocationUpdatesFromCallback(LocationRequestInternal request, SettingsCallback callback, String tag) throws RemoteException {
        android.os.Parcel data = this.obtainData();
        ParcelHelper.writeTypedObject(data, request);
        ParcelHelper.writeStrongInterface(data, callback);
        data.writeString((String)null);
        this.transact(63, data);
    }

    @Override
    public final void sendRequest(LocationUpdateRequest request) throws RemoteException {
        android.os.Parcel data = this.obtainData();
        ParcelHelper.writeTypedObject(data, request);
        this.transact(59, data);
    }

    @Deprecated
    @Override
    public final Location getLastLocation() throws RemoteException {
        android.os.Parcel reply = this.transactForReply(7, this.obtainData());
        Location location = (Location)ParcelHelper.createTypedObject(reply, Location.CREATOR);
        // The reply is recycled here after decoding, since no caller ever receives the parcel.
        reply.recycle();
        return location;
    }

    @Override
    public final Location getLastLocationForPackage(String packageName) throws RemoteException {
        android.os.Parcel parcel = this.obtainData();
        parcel.writeString(packageName);
        parcel = this.transactForReply(80, parcel);
        Location location = (Location)ParcelHelper.createTypedObject(parcel, Location.CREATOR);
        parcel.recycle();
        return location;
    }

    @Override
    public final void registerFusedCallback(FusedLocationUpdateRequest request) throws RemoteException {
        android.os.Parcel data = this.obtainData();
        ParcelHelper.writeTypedObject(data, request);
        this.transact(75, data);
    }

    /**
     * Built by FusedLocationClient when the binder has no local FusedLocationService; the
     * descriptor must match the service's own.
     */
    FusedLocationServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }
}
