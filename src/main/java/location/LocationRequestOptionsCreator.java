/*
 * Rebuilds a LocationRequestOptions from a safe-parcel stream, reading two ints under ids 1 and 2
 * and two longs under ids 3 and 4, and skipping any other id.
 */
package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationRequestOptionsCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // Defaults for fields missing from the parcel are 1 for both ints and -1 for both longs;
        // for example, a parcel holding only field 3 = 500 yields (1, 1, 500, -1).
        long firstLong = -1L;
        int secondInt = 1;
        long secondLong = -1L;
        int end = SafeParcelReader.validateObjectHeader(in);
        int firstInt = 1;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: {
                    firstInt = SafeParcelReader.readInt(in, header);
                    break;
                }
                case 2: {
                    secondInt = SafeParcelReader.readInt(in, header);
                    break;
                }
                case 3: {
                    firstLong = SafeParcelReader.readLong(in, header);
                    break;
                }
                case 4: {
                    secondLong = SafeParcelReader.readLong(in, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(in, header);
                }
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        // Arguments follow field ids 1, 2, 3, 4, not the order in which the defaults are declared.
        return new LocationRequestOptions(firstInt, secondInt, firstLong, secondLong);
    }

    @Override
    public final Object[] newArray(int size) {
        LocationRequestOptions[] options = new LocationRequestOptions[size];
        return options;
    }
}
