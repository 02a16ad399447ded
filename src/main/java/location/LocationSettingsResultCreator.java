/*
 * Rebuilds a LocationSettingsResult from a safe-parcel stream, reading the status from field 1 and
 * the settings states from field 2 through their own creators, and skipping other ids.
 */
package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResultCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // A field missing from the parcel, as when the writer skipped a null value, leaves that
        // part null in the result.
        Status status = null;
        LocationSettingsStates settingsStates = null;
        int end = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: {
                    status = SafeParcelReader.createParcelable(in, header, Status.CREATOR);
                    break;
                }
                case 2: {
                    settingsStates = SafeParcelReader.createParcelable(in, header, LocationSettingsStates.CREATOR);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(in, header);
                }
            }
        }
        // Checks that the read position equals the object's end and fails on a mismatch, so a
        // malformed parcel is not accepted as is.
        SafeParcelReader.ensureAtEnd(in, end);
        return new LocationSettingsResult(status, settingsStates);
    }

    @Override
    public final Object[] newArray(int size) {
        LocationSettingsResult[] results = new LocationSettingsResult[size];
        return results;
    }
}
