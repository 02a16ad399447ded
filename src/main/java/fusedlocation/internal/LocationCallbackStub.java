/*
 * Receives location updates from the service: dispatchTransaction decodes each transaction by code
 * and hands it to the subclass's abstract handlers.
 */
package fusedlocation.internal;

import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

/**
 * The endpoint to which the location service sends updates: transaction 1 a location result,
 * transaction 2 a change of availability.
 */
public abstract class LocationCallbackStub extends BinderStub {

    protected LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

    public abstract void onLocationResult(LocationResult result);

    public abstract void onLocationAvailability(LocationAvailability availability);

    /**
     * Final, so subclasses cannot change how codes map to handlers.
     */
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                // The result is null when the sender wrote a 0 marker.
                onLocationResult(ParcelHelper.createTypedObject(data, LocationResult.CREATOR));
                return true;
            case 2:
                onLocationAvailability(ParcelHelper.createTypedObject(data, LocationAvailability.CREATOR));
                return true;
            default:
                // An unrecognised code is reported as not handled.
                return false;
        }
    }
}
