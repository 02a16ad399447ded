/*
 * An immutable result that pairs a Status with the per-provider LocationSettingsStates. It serves
 * as an API Result and crosses processes as a safe parcel; LocationSettingsResultCreator reads
 * back what writeToParcel writes.
 */
package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The result of checking the device's location settings.
 */
public final class LocationSettingsResult
extends AbstractSafeParcelable
implements Result {
    public static final Parcelable.Creator<LocationSettingsResult> CREATOR =
            new LocationSettingsResultCreator();

    private final Status status;
    private final LocationSettingsStates settingsStates;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        // Ids 1 and 2 must match those read by LocationSettingsResultCreator; with the false flag,
        // a null value writes no field, so the reader keeps its null default.
        SafeParcelWriter.writeParcelable(out, 1, this.getStatus(), flags, false);
        SafeParcelWriter.writeParcelable(out, 2, this.getSettingsStates(), flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    /**
     * Either argument may be null; LocationSettingsResponseCallback.setFailedResult builds one
     * with null states.
     */
    public LocationSettingsResult(Status status, LocationSettingsStates states) {
        this.status = status;
        this.settingsStates = states;
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    public LocationSettingsStates getSettingsStates() {
        return this.settingsStates;
    }
}
