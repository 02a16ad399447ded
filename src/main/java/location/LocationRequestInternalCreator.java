/*
 * Rebuilds a LocationRequestInternal from a safe-parcel stream. It reads the object header to
 * learn where the object ends, then reads one field per pass until that position, keeping the last
 * value for each known id and skipping the rest. Fields absent from the parcel keep their
 * defaults: a null request list, false flags and a null provider info.
 */
package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public final class LocationRequestInternalCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        ArrayList locationRequests = null;
        ProviderInfo providerInfo = null;
        boolean alwaysShow = false;
        boolean needBle = false;
        // end is the absolute parcel position just past this object; ensureAtEnd later checks that
        // the loop stopped exactly there.
        int end = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: {
                    locationRequests = SafeParcelReader.createTypedList(in, header, LocationRequest.CREATOR);
                    break;
                }
                case 2: {
                    alwaysShow = SafeParcelReader.readBoolean(in, header);
                    break;
                }
                case 3: {
                    needBle = SafeParcelReader.readBoolean(in, header);
                    break;
                }
                // There is no field 4, so an id of 4 falls to the default branch and is skipped.
                case 5: {
                    providerInfo = SafeParcelReader.createParcelable(in, header, ProviderInfo.CREATOR);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(in, header);
                }
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new LocationRequestInternal(locationRequests, alwaysShow, needBle, providerInfo);
    }

    /**
     * Array factory required by Parcelable.Creator; every entry starts null.
     */
    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
