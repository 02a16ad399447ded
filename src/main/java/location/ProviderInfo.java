package location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable holding a package, an account and a client name.
 */
@Deprecated
public final class ProviderInfo
extends e7.a_2 {

    public static final Parcelable.Creator<ProviderInfo> CREATOR = 
            new ProviderInfoCreator();

    private final String packageName;
    private final String accountName;
    private final String clientName;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The write order differs from the field order: account uses id 1, client id 2 and package
        // id 5. Ids 3 and 4 are unused here.
        int start = e7.c_2.a(out);
        e7.c_2.t(out, 1, this.accountName, false);
        e7.c_2.t(out, 2, this.clientName, false);
        e7.c_2.t(out, 5, this.packageName, false);
        e7.c_2.b(out, start);
    }

    ProviderInfo(String pkg, String acct, String client) {
        this.packageName = pkg;
        this.accountName = acct;
        this.clientName = client;
    }
}
