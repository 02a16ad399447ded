package location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationRequestOptionsCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // Defaults when a field is absent: both ints are 1 and both longs are -1.
        long firstLong = -1L;
        int secondInt = 1;
        long secondLong = -1L;
        int end = e7.b_2.B(in);
        int firstInt = 1;
        while (in.dataPosition() < end) {
            int header = e7.b_2.s(in);
            // Ids 1 and 2 are ints and ids 3 and 4 are longs; reading an id with the wrong type
            // would misread the parcel.
            switch (e7.b_2.k(header)) {
                case 1: {
                    firstInt = e7.b_2.u(in, header);
                    break;
                }
                case 2: {
                    secondInt = e7.b_2.u(in, header);
                    break;
                }
                case 3: {
                    firstLong = e7.b_2.w(in, header);
                    break;
                }
                case 4: {
                    secondLong = e7.b_2.w(in, header);
                    break;
                }
                default: {
                    // Unknown ids are skipped by their encoded size.
                    e7.b_2.A(in, header);
                }
            }
        }
        e7.b_2.j(in, end);
        return new LocationRequestOptions(firstInt, secondInt, firstLong, secondLong);
    }

    @Override
    public final Object[] newArray(int size) {
        LocationRequestOptions[] options = new LocationRequestOptions[size];
        return options;
    }
}
