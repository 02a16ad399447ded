/*
 * Sends two ints and two longs of a location request to the location service as a safe parcel.
 * They are fixed by the package-private constructor and written under ids 1 to 4 in constructor
 * order. CREATOR (LocationRequestOptionsCreator) rebuilds the object when it is read.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** Two counts and two times of a location request, as the location service reads them (ids 1 to 4). */
public final class LocationRequestOptions extends AbstractSafeParcelable {

    public static final Parcelable.Creator<LocationRequestOptions> CREATOR = new LocationRequestOptionsCreator();

    /**
     * Nothing here checks or converts these values; they are written exactly as the caller passed
     * them.
     */
    private final int firstInt;
    private final int secondInt;
    private final long firstLong;
    private final long secondLong;

    LocationRequestOptions(int firstInt, int secondInt, long firstLong, long secondLong) {
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.firstLong = firstLong;
        this.secondLong = secondLong;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, firstInt);
        SafeParcelWriter.writeInt(out, 2, secondInt);
        SafeParcelWriter.writeLong(out, 3, firstLong);
        SafeParcelWriter.writeLong(out, 4, secondLong);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
