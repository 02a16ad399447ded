package location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A creator for {@link ProviderInfo} objects.
 */
public final class ProviderInfoCreator
implements Parcelable.Creator {

    /**
     * Create an object from a stream.
     * 
     * @param in A parcel to build the object from.
     * @return an object built from the parcel.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
        // A field that is absent keeps its empty-string default, so the constructor never receives
        // null from this reader.
        int end = e7.b_2.B(in);
        String packageName = "";
        String accountName = "";
        String clientName = "";
        while (in.dataPosition() < end) {
            int header = e7.b_2.s(in);
            // The switch branches on the field id taken from the header; the ids must match
            // ProviderInfo.writeToParcel.
            switch (e7.b_2.k(header)) {
            case 1: {
                accountName = e7.b_2.e(in, header);
                break;
            }
            case 2: {
                clientName = e7.b_2.e(in, header);
                break;
            }
            case 5: {
                packageName = e7.b_2.e(in, header);
                break;
            }
            default: {
                // Unknown ids are skipped, so a parcel from a writer that has extra fields still
                // reads.
                e7.b_2.A(in, header);
            }
            }
        }
        // Fails if the read position does not end exactly at the recorded end of the object.
        e7.b_2.j(in, end);
        return new location.ProviderInfo(packageName, accountName,
                clientName);
    }


    /**
     * Generate an array of objects.
     * 
     * @param size The size of the array to make.
     * @return an array of objects.
     */
    @Override
    public final Object[] newArray(int size) {
        location.ProviderInfo[] infos = new location.ProviderInfo[size];
        return infos;
    }
}
