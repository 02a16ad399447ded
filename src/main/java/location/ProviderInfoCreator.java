package location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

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
        int end = SafeParcelReader.validateObjectHeader(in);
        String packageName = "";
        String accountName = "";
        String clientName = "";
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            // The switch branches on the field id taken from the header; the ids must match
            // ProviderInfo.writeToParcel.
            switch (SafeParcelReader.getFieldId(header)) {
            case 1: {
                accountName = SafeParcelReader.createString(in, header);
                break;
            }
            case 2: {
                clientName = SafeParcelReader.createString(in, header);
                break;
            }
            case 5: {
                packageName = SafeParcelReader.createString(in, header);
                break;
            }
            default: {
                // Unknown ids are skipped, so a parcel from a writer that has extra fields still
                // reads.
                SafeParcelReader.skipUnknownField(in, header);
            }
            }
        }
        // Fails if the read position does not end exactly at the recorded end of the object.
        SafeParcelReader.ensureAtEnd(in, end);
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
