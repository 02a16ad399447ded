/*
 * Parcelable value pairing a DeviceOrientationRequest with a list of ClientIdentity entries and a
 * tag. writeToParcel emits them as SafeParcel fields 1 to 3, and
 * DeviceOrientationRequestInternalCreator reads them back, falling back to DEFAULT_REQUEST and
 * EMPTY_CLIENTS for fields missing from the parcel.
 */
package fusedlocation.internal;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.DeviceOrientationRequest;

import java.util.Collections;
import java.util.List;

public final class DeviceOrientationRequestInternal extends AbstractSafeParcelable {

    /**
     * Fallback for an absent field 1, built with the default output period and shared by every
     * such instance.
     */
    static final DeviceOrientationRequest DEFAULT_REQUEST = new DeviceOrientationRequest.Builder(DeviceOrientationRequest.OUTPUT_PERIOD_DEFAULT).build();
    static final List<ClientIdentity> EMPTY_CLIENTS = Collections.emptyList();

    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR = new DeviceOrientationRequestInternalCreator();

    final DeviceOrientationRequest request;

    /*
    * 安卓客户端
    * */
    final List<ClientIdentity> clients;

    final String tag;

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceOrientationRequestInternal)) {
            return false;
        }

        DeviceOrientationRequestInternal other = (DeviceOrientationRequestInternal) obj;
        // Objects.equal treats two nulls as equal, so two instances with null tags can still be
        // equal.
        return Objects.equal(this.request, other.request) && Objects.equal(this.clients, other.clients) && Objects.equal(this.tag, other.tag);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int n = SafeParcelWriter.beginObjectHeader(dest);

        SafeParcelWriter.writeParcelable(dest, 1, request, flags, false);

        SafeParcelWriter.writeTypedList(dest, 2, clients, false);

        SafeParcelWriter.writeString(dest, 3, tag, false);

        SafeParcelWriter.finishObjectHeader(dest, n);
    }

    DeviceOrientationRequestInternal(DeviceOrientationRequest request, List<ClientIdentity> clients, String tag) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
    }

    @Override
    public final int hashCode() {
        // Hashes only the request, which stays consistent with equals because equal instances have
        // equal requests; a null request throws NullPointerException.
        return this.request.hashCode();
    }

    @Override
    public final String toString() {
        String valueOf = String.valueOf(this.request);
        String valueOf2 = String.valueOf(this.clients);
        String str = this.tag;

        int n = valueOf.length();

        int n2 = valueOf2.length();

        // 77 is the length of the fixed literal text, so the capacity fits the whole result; a
        // null tag is counted and appended as the four characters of null.
        return new StringBuilder(n + 77 + n2+ String.valueOf(str).length()).append("DeviceOrientationRequestInternal{deviceOrientationRequest=").append(valueOf).append(", clients=").append(valueOf2).append(", tag='").append(str).append("'}").toString();
    }
}
