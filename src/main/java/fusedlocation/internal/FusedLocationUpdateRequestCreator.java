package fusedlocation.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads FusedLocationUpdateRequest fields 1 to 4. versionCode defaults to 1 when absent.
 */
public final class FusedLocationUpdateRequestCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new FusedLocationUpdateRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel p) {

        DeviceOrientationRequestInternal request = null;
        // Field 3 is read into binder1 and passed as the constructor's binder0, so it becomes the
        // listener. Field 4 becomes the callback.
        IBinder binder1 = null;
        int code = 1;
        IBinder binder0 = null;

        int length = e7.b_2.B(p);

        while (p.dataPosition() < length) {
            int position = e7.b_2.s(p);
            switch (e7.b_2.k(position)) {
                case 1: {
                    code = e7.b_2.u(p, position);
                    break;
                }

                case 2: {
                    request = e7.b_2.d(p, position, DeviceOrientationRequestInternal.CREATOR);
                    break;
                }

                case 3: {
                    binder1 = e7.b_2.t(p, position);
                    break;
                }

                case 4: {
                    binder0 = e7.b_2.t(p, position);
                    break;
                }

                default: {
                    // Unknown fields are skipped.
                    e7.b_2.A(p, position);
                    break;
                }
            }
        }

        e7.b_2.j(p, length);
        // The argument order swaps the names back to match the constructor parameters.
        return new FusedLocationUpdateRequest(code, request, binder1, binder0);
    }
}
