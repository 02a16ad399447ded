/*
 * Reads a FusedLocationUpdateRequest back from SafeParcel data, walking field headers up to the
 * object's end and handing the raw values to the request's constructor.
 */
package fusedlocation.internal;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class FusedLocationUpdateRequestCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new FusedLocationUpdateRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel p) {

        DeviceOrientationRequestInternal request = null;
        IBinder binder1 = null;
        // Field 1 defaults to 1 when absent; the request and both binders default to null.
        int code = 1;
        IBinder binder0 = null;

        int length = SafeParcelReader.validateObjectHeader(p);

        while (p.dataPosition() < length) {
            int position = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(position)) {
                case 1: {
                    code = SafeParcelReader.readInt(p, position);
                    break;
                }

                case 2: {
                    request = SafeParcelReader.createParcelable(p, position, DeviceOrientationRequestInternal.CREATOR);
                    break;
                }

                case 3: {
                    // Local names are crossed: binder1 holds field 3 and binder0 field 4, and the
                    // call below passes them so field 3 becomes the listener and field 4 the
                    // callback, matching writeToParcel.
                    binder1 = SafeParcelReader.readIBinder(p, position);
                    break;
                }

                case 4: {
                    binder0 = SafeParcelReader.readIBinder(p, position);
                    break;
                }

                default: {
                    SafeParcelReader.skipUnknownField(p, position);
                    break;
                }
            }
        }

        // Throws if the read position does not end exactly at the object end.
        SafeParcelReader.ensureAtEnd(p, length);
        return new FusedLocationUpdateRequest(code, request, binder1, binder0);
    }
}
