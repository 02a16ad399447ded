/*
 * Carries a location request's parameters to the location service as a safe parcel. The
 * package-private constructor fixes all five values. writeToParcel writes each value under its
 * field id inside one object header, and CREATOR (LocationRequestCreator) rebuilds the object on
 * the reading side.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The parameters of a location request as sent to the location service: background use, interval,
 * smallest displacement, expiration and number of updates (field ids 1 to 5).
 */
public final class LocationRequestData extends AbstractSafeParcelable {

    public static final Parcelable.Creator<LocationRequestData> CREATOR = new LocationRequestCreator();

    private final boolean backgroundRequested;
    private final long intervalMillis;
    private final float smallestDisplacement;
    private final long expirationMillis;
    private final int numUpdates;

    LocationRequestData(boolean backgroundRequested, long intervalMillis, float smallestDisplacement,
                        long expirationMillis, int numUpdates) {
        this.backgroundRequested = backgroundRequested;
        this.intervalMillis = intervalMillis;
        this.smallestDisplacement = smallestDisplacement;
        this.expirationMillis = expirationMillis;
        this.numUpdates = numUpdates;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The start position is kept so that finishObjectHeader can go back and fill in the
        // object's length once every field is written.
        int start = SafeParcelWriter.beginObjectHeader(out);
        // The ids are the contract with the reader, which matches fields by id and not by order,
        // so renumbering or reusing an id would misread the request.
        SafeParcelWriter.writeBoolean(out, 1, backgroundRequested);
        SafeParcelWriter.writeLong(out, 2, intervalMillis);
        SafeParcelWriter.writeFloat(out, 3, smallestDisplacement);
        SafeParcelWriter.writeLong(out, 4, expirationMillis);
        SafeParcelWriter.writeInt(out, 5, numUpdates);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
