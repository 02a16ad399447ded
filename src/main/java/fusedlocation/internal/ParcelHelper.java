/*
 * Provides the parcel encodings shared by the proxies and stubs, writing and reading values in
 * matching pairs.
 */
package fusedlocation.internal;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads the values of the location service's transactions: a boolean as an int, an
 * object that may be absent behind a 1/0 marker, an interface as its binder.
 */
final class ParcelHelper {

    private ParcelHelper() {
    }

    static void writeBoolean(Parcel parcel, boolean value) {
        // Written as an int, so true is 1 and false is 0.
        parcel.writeInt(value ? 1 : 0);
    }

    /**
     * A null object becomes a single 0; any other object becomes 1 followed by its fields.
     * createTypedObject reads this layout back.
     */
    static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    static void writeStrongInterface(Parcel parcel, IInterface value) {
        // A null interface writes a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    static <T extends Parcelable> T createTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        // Reads the 0/1 marker first, so it must be paired with writeTypedObject.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
