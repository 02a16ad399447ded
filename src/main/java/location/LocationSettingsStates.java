/*
 * An immutable set of six flags that tells, for GPS, network and BLE, whether each is present and
 * whether it is usable. It is written as a safe parcel with one boolean field per flag under ids 1
 * to 6, and LocationSettingsStatesCreator reads it back.
 */
package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The states of location relevant settings.
 */
public final class LocationSettingsStates
extends AbstractSafeParcelable {
    /**
     * Shared creator used by the parcel framework and by LocationSettingsResultCreator for field
     * 2.
     */
    public static final Parcelable.Creator<LocationSettingsStates> CREATOR =
            new LocationSettingsStatesCreator();

    private final boolean gpsPresent;
    private final boolean gpsUsable;
    private final boolean networkPresent;
    private final boolean networkUsable;
    private final boolean blePresent;
    private final boolean bleUsable;

    /**
     * These ids fix the layout: 1 GPS present, 2 GPS usable, 3 network present, 4 network usable,
     * 5 BLE present, 6 BLE usable. Changing one breaks parsing by LocationSettingsStatesCreator.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeBoolean(out, 1, this.isGpsPresent());
        SafeParcelWriter.writeBoolean(out, 2, this.isGpsUsable());
        SafeParcelWriter.writeBoolean(out, 3, this.isNetworkPresent());
        SafeParcelWriter.writeBoolean(out, 4, this.isNetworkUsable());
        SafeParcelWriter.writeBoolean(out, 5, this.isBlePresent());
        SafeParcelWriter.writeBoolean(out, 6, this.isBleUsable());
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    /**
     * Argument order matches field ids 1 to 6; because all six are boolean, a swapped argument
     * would compile and quietly mismatch flags.
     */
    public LocationSettingsStates(boolean gpsPresent, boolean gpsUsable,
            boolean networkPresent, boolean networkUsable,
            boolean blePresent, boolean bleUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
        this.blePresent = blePresent;
        this.bleUsable = bleUsable;
    }

    public boolean isBleUsable() {
        return this.bleUsable;
    }

    public boolean isNetworkPresent() {
        return this.networkPresent;
    }

    public boolean isNetworkUsable() {
        return this.networkUsable;
    }

    public boolean isGpsPresent() {
        return this.gpsPresent;
    }

    public boolean isBlePresent() {
        return this.blePresent;
    }

    public boolean isGpsUsable() {
        return this.gpsUsable;
    }
}
