/*
 * Packs a location settings check into a safe parcel for the location service: the
 * LocationRequests to check, two flags and the ProviderInfo of the asking client. The values are
 * fixed at construction and written by writeToParcel inside one object header. CREATOR
 * (LocationRequestInternalCreator) rebuilds the object when it is read.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationRequest;

import java.util.List;

/**
 * A location settings request as sent to the location service: the location requests to check
 * (id 1), two flags (ids 2 and 3) and the asking client (id 5).
 */
public final class LocationRequestInternal extends AbstractSafeParcelable {

    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();

    private final List<LocationRequest> locationRequests;
    private final boolean alwaysShow;
    private final boolean needBle;
    private final ProviderInfo providerInfo;

    LocationRequestInternal(List<LocationRequest> locationRequests, boolean alwaysShow, boolean needBle,
                            ProviderInfo providerInfo) {
        this.locationRequests = locationRequests;
        this.alwaysShow = alwaysShow;
        this.needBle = needBle;
        this.providerInfo = providerInfo;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        // With writeNull false, a null list is left out entirely instead of being written as a
        // null field.
        SafeParcelWriter.writeTypedList(out, 1, locationRequests, false);
        SafeParcelWriter.writeBoolean(out, 2, alwaysShow);
        SafeParcelWriter.writeBoolean(out, 3, needBle);
        // No field 4 is written, so id 5 follows id 3 directly; with writeNull false, a null
        // providerInfo is left out entirely.
        SafeParcelWriter.writeParcelable(out, 5, providerInfo, flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
