/*
 * Carries the status of a fused location call across a parcel in the safe-parcel format, where the
 * status is field 1.
 */
package fusedlocation.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** The outcome of a fused location call as the service reports it: its status (id 1). */
public final class FusedLocationResult extends AbstractSafeParcelable implements Result {

    public static final Parcelable.Creator<FusedLocationResult> CREATOR = new Parcelable.Creator<FusedLocationResult>() {
        @Override
        public FusedLocationResult createFromParcel(Parcel in) {
            Status status = null;
            // validateObjectHeader returns the end position; fields are read until that point.
            int end = SafeParcelReader.validateObjectHeader(in);
            while (in.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(in);
                // Fields other than 1 are skipped, so a parcel with extra fields still reads.
                if (SafeParcelReader.getFieldId(header) == 1) {
                    // If field 1 never appears, status stays null.
                    status = SafeParcelReader.createParcelable(in, header, Status.CREATOR);
                } else {
                    SafeParcelReader.skipUnknownField(in, header);
                }
            }
            // Throws when reading did not end exactly at the header's end.
            SafeParcelReader.ensureAtEnd(in, end);
            // The result may hold a null status.
            return new FusedLocationResult(status);
        }

        @Override
        public FusedLocationResult[] newArray(int size) {
            return new FusedLocationResult[size];
        }
    };

    private final Status status;

    public FusedLocationResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        // With writeNull false, a null status writes no field at all, and the reader above then
        // yields null.
        SafeParcelWriter.writeParcelable(out, 1, this.status, flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
