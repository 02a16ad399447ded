/*
 * Rebuilds LocationSettingsStates from a safe-parcel stream. It starts with every flag false. On
 * each pass it reads one field header and computes a full set of next values in which only the
 * flag named by the field id changes and the other five are copied, then commits all six at the
 * end of the pass. Unknown ids are skipped and change nothing, and the loop stops at the object's
 * end position.
 */
package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationSettingsStatesCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // Defaults for flags missing from the parcel; for example, a parcel holding only field 2 =
        // true gives gpsUsable true and the other five false.
        boolean gpsUsable = false;
        boolean networkPresent = false;
        boolean networkUsable = false;
        boolean blePresent = false;
        boolean bleUsable = false;
        boolean gpsPresent = false;
        int end = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < end) {
            // Declared inside the loop and assigned in every branch, so each one is definitely
            // assigned before the commit below.
            boolean nextBleUsable;
            boolean nextBlePresent;
            boolean nextNetworkUsable;
            boolean nextNetworkPresent;
            boolean nextGpsUsable;
            boolean nextGpsPresent;
            int header = SafeParcelReader.readHeader(in);
            // Ids map 1 GPS present, 2 GPS usable, 3 network present, 4 network usable, 5 BLE
            // present, 6 BLE usable, matching LocationSettingsStates.writeToParcel.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: {
                    nextGpsPresent = SafeParcelReader.readBoolean(in, header);
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 2: {
                    nextGpsUsable = SafeParcelReader.readBoolean(in, header);
                    nextGpsPresent = gpsPresent;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 3: {
                    nextNetworkPresent = SafeParcelReader.readBoolean(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 4: {
                    nextNetworkUsable = SafeParcelReader.readBoolean(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 5: {
                    nextBlePresent = SafeParcelReader.readBoolean(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBleUsable = bleUsable;
                    break;
                }
                case 6: {
                    nextBleUsable = SafeParcelReader.readBoolean(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    break;
                }
                // An unrecognized id is stepped over by its encoded length, and all six flags
                // carry over unchanged.
                default: {
                    SafeParcelReader.skipUnknownField(in, header);
                    nextGpsPresent = gpsPresent;
                    nextGpsUsable = gpsUsable;
                    nextNetworkPresent = networkPresent;
                    nextNetworkUsable = networkUsable;
                    nextBlePresent = blePresent;
                    nextBleUsable = bleUsable;
                    break;
                }
            }
            // Commits the pass. If an id repeats, the later value wins; for example, field 1 false
            // followed by field 1 true ends with gpsPresent true.
            gpsPresent = nextGpsPresent;
            gpsUsable = nextGpsUsable;
            networkPresent = nextNetworkPresent;
            networkUsable = nextNetworkUsable;
            blePresent = nextBlePresent;
            bleUsable = nextBleUsable;
        }
        // Fails if reading did not stop exactly at the object's end, for instance when a field's
        // length ran past it.
        SafeParcelReader.ensureAtEnd(in, end);
        return new LocationSettingsStates(gpsPresent, gpsUsable, networkPresent,
                networkUsable, blePresent, bleUsable);
    }

    /**
     * Array factory required by Parcelable.Creator; every entry starts null.
     */
    @Override
    public final Object[] newArray(int size) {
        return new LocationSettingsStates[size];
    }
}
