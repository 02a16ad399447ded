package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A creator for {@link LocationRequestData} objects.
 */
public final class LocationRequestCreator
implements Parcelable.Creator {

    /**
     * Create an object from a stream.
     * 
     * @param in A parcel to build the object from.
     * @return an object built from the parcel.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
        // Defaults when a field is absent: background true, interval 50 ms, displacement 0, no
        // expiration (Long.MAX_VALUE) and no update limit (Integer.MAX_VALUE).
        float smallestDisplacement = 0.0F;
        long expirationMillis = Long.MAX_VALUE;
        long intervalMillis = 50L;
        int endPosition = SafeParcelReader.validateObjectHeader(in);
        int numUpdates = Integer.MAX_VALUE;
        boolean isBackgroundRequested = true;
        while (in.dataPosition() < endPosition) {
            int header = SafeParcelReader.readHeader(in);
            // The ids must match the writer: 1 is a boolean, 2 and 4 are longs, 3 is a float and 5
            // is an int.
            switch (SafeParcelReader.getFieldId(header)) {
            case 1: {
                isBackgroundRequested = SafeParcelReader.readBoolean(in, header);
                break;
            }
            case 2: {
                intervalMillis = SafeParcelReader.readLong(in, header);
                break;
            }
            case 3: {
                smallestDisplacement = SafeParcelReader.readFloat(in, header);
                break;
            }
            case 4: {
                expirationMillis = SafeParcelReader.readLong(in, header);
                break;
            }
            case 5: {
                numUpdates = SafeParcelReader.readInt(in, header);
                break;
            }
            default: {
                // Unknown ids are skipped, so an id added by a writer does not break reading.
                SafeParcelReader.skipUnknownField(in, header);
            }
            }
        }
        // Fails unless reading ended exactly at the recorded end of the object.
        SafeParcelReader.ensureAtEnd(in, endPosition);
        return new LocationRequestData(isBackgroundRequested,
                intervalMillis, smallestDisplacement, expirationMillis, numUpdates);
    }

    /**
     * Generate an array of objects.
     * 
     * @param size The size of the array to make.
     * @return an array of objects.
     */
    @Override
    public final Object[] newArray(int size) {
        LocationRequestData[] arr = new LocationRequestData[size];
        return arr;
    }
}
