package fusedlocation.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Reads DeviceOrientationRequestInternal, skipping unknown fields so that newer writers stay
 * readable.
 */
public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationRequestInternal[size];
    }

    @Override
    public final Object createFromParcel(Parcel p) {
        // Fields missing from the parcel keep these defaults, and tag stays null.
        List<d7.d_2> clients = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        d8.y0_2 request = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        String tag = null;

        // end marks the object's last byte. The loop must stop there and not at the end of the
        // parcel.
        int end = e7.b_2.B(p);
        while (p.dataPosition() < end) {
            int header = e7.b_2.s(p);
            switch (e7.b_2.k(header)) {
                case 1: {
                    request = e7.b_2.d(p, header, d8.y0_2.CREATOR);
                    break;
                }

                case 2: {
                    clients = e7.b_2.i(p, header, d7.d_2.CREATOR);
                    break;
                }

                case 3: {
                    tag = e7.b_2.e(p, header);
                    break;
                }

                default: {
                    // Unknown field ids are skipped by their declared size.
                    e7.b_2.A(p, header);
                    break;
                }
            }
        }

        // Checks that reading finished exactly at end.
        e7.b_2.j(p, end);
        return new DeviceOrientationRequestInternal(request, clients, tag);
    }
}
