/*
 * A parcelable holder of three strings, written as safe-parcel fields and read back by
 * ProviderInfoCreator.
 */
package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable holding a package, an account and a client name.
 */
@Deprecated
public final class ProviderInfo
extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ProviderInfo> CREATOR = 
            new ProviderInfoCreator();

    private final String packageName;
    private final String accountName;
    private final String clientName;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        // Ids are 1 for account, 2 for client and 5 for package, and must match
        // ProviderInfoCreator; with the false flag, a null string writes no field.
        SafeParcelWriter.writeString(out, 1, this.accountName, false);
        SafeParcelWriter.writeString(out, 2, this.clientName, false);
        SafeParcelWriter.writeString(out, 5, this.packageName, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    /**
     * Argument order is package, account, client, which differs from the field-id order used in
     * the parcel.
     */
    ProviderInfo(String pkg, String acct, String client) {
        this.packageName = pkg;
        this.accountName = acct;
        this.clientName = client;
    }
}
