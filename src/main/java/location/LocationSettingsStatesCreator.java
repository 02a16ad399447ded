package location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationSettingsStatesCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // Every flag defaults to false when its id is absent from the parcel.
        boolean gpsUsable = false;
        boolean networkPresent = false;
        boolean networkUsable = false;
        boolean blePresent = false;
        boolean bleUsable = false;
        boolean gpsPresent = false;
        int end = e7.b_2.B(in);
        while (in.dataPosition() < end) {
            // Each pass sets all six next values, changes only the one named by the header's id,
            // and then copies all six back; the result is the same as assigning that one field
            // directly.
            boolean nextBleUsable;
            boolean nextBlePresent;
            boolean nextNetworkUsable;
            boolean nextNetworkPresent;
            boolean nextGpsUsable;
            boolean nextGpsPresent;
            int header = e7.b_2.s(in);
            // Ids 1 to 6 must match the order in LocationSettingsStates.writeToParcel: GPS present
            // and usable, network present and usable, BLE present and usable.
            switch (e7.b_2.k(header)) {
                case 1: {
                    nextGpsPresent = e7.b_2.l(in, header);
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 2: {
                    nextGpsUsable = e7.b_2.l(in, header);
                    nextGpsPresent = gpsPresent;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 3: {
                    nextNetworkPresent = e7.b_2.l(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 4: {
                    nextNetworkUsable = e7.b_2.l(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 5: {
                    nextBlePresent = e7.b_2.l(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 6: {
                    nextBleUsable = e7.b_2.l(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    break;
                }
                default: {
                    // An unknown id is skipped and all six flags carry over unchanged.
                    e7.b_2.A(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
            }
            // If an id repeats, the last value read wins.
            gpsPresent = nextGpsPresent;
            gpsUsable = nextGpsUsable;
            networkPresent = nextNetworkPresent;
            networkUsable = nextNetworkUsable;
            blePresent = nextBlePresent;
            bleUsable = nextBleUsable;
        }
        // Fails unless reading ended exactly at the recorded end of the object.
        e7.b_2.j(in, end);
        return new LocationSettingsStates(gpsPresent, gpsUsable, networkPresent,
                networkUsable, blePresent, bleUsable);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationSettingsStates[size];
    }
}
