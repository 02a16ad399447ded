/*
 * Rebuilds a DeviceOrientationRequestInternal from SafeParcel data: after validating the object
 * header it reads field headers until the recorded end, decoding fields 1 to 3 by id, so they may
 * arrive in any order.
 */
package fusedlocation.internal;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.DeviceOrientationRequest;

import java.util.List;

public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationRequestInternal[size];
    }

    @Override
    public final Object createFromParcel(Parcel p) {
        // Defaults stand in for omitted fields; a repeated field id keeps the last value read.
        List<ClientIdentity> clients = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        DeviceOrientationRequest request = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        String tag = null;

        // end is the absolute parcel position where this object's data stops.
        int end = SafeParcelReader.validateObjectHeader(p);
        while (p.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: {
                    request = SafeParcelReader.createParcelable(p, header, DeviceOrientationRequest.CREATOR);
                    break;
                }

                case 2: {
                    clients = SafeParcelReader.createTypedList(p, header, ClientIdentity.CREATOR);
                    break;
                }

                case 3: {
                    tag = SafeParcelReader.createString(p, header);
                    break;
                }

                default: {
                    // Skipping by the field's encoded size keeps the loop aligned on the next
                    // header.
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
                }
            }
        }

        // Throws SafeParcelReader.ParseException unless reading stopped exactly at end.
        SafeParcelReader.ensureAtEnd(p, end);
        return new DeviceOrientationRequestInternal(request, clients, tag);
    }
}
