/*
 * SafeParcelable message passed to registerFusedCallback, holding an int code, an optional
 * DeviceOrientationRequestInternal and two binder-backed interfaces. The constructor turns raw
 * binders into interfaces, the first into a device orientation listener and the second into a
 * FusedLocationCallback, and writeToParcel turns them back into binders as fields 3 and 4.
 */
package fusedlocation.internal;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class FusedLocationUpdateRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FusedLocationUpdateRequest> CREATOR = new FusedLocationUpdateRequestCreator();

    final DeviceOrientationRequestInternal request;

    /*
    * 监听器
    * */
    final FusedLocationCallback callback;
    final int versionCode;

    /*
    * 服务端发起的回调
    * */
    final IInterface listener;

    FusedLocationUpdateRequest(int versionCode, DeviceOrientationRequestInternal request, IBinder binder0, IBinder binder1) {

        FusedLocationCallback fusedLocationCallback;
        this.versionCode = versionCode;
        this.request = request;
        // A null binder stays null and is written back later as a null binder.
        listener = binder0 == null ? null : DeviceOrientationListenerStub.asInterface(binder0);
        if (binder1 == null) {
            fusedLocationCallback = null;
        } else {
            // When the binder lives in this process its local FusedLocationCallback is used
            // directly; otherwise a proxy wraps it.
            IInterface localInterface = binder1.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if (localInterface instanceof FusedLocationCallback) {
                fusedLocationCallback = (FusedLocationCallback) localInterface;
            } else {
                fusedLocationCallback = new FusedLocationCallbackProxy(binder1);
            }
        }

        callback = fusedLocationCallback;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int n = SafeParcelWriter.beginObjectHeader(dest);

        SafeParcelWriter.writeInt(dest, 1, this.versionCode);

        SafeParcelWriter.writeParcelable(dest, 2, this.request, flags, false);

        // Only binders cross the process boundary; the creator rebuilds the interfaces by calling
        // this class's constructor again.
        SafeParcelWriter.writeIBinder(dest, 3, this.listener == null ? null : this.listener.asBinder(), false);

        SafeParcelWriter.writeIBinder(dest, 4, this.callback == null ? null : this.callback.asBinder(), false);

        SafeParcelWriter.finishObjectHeader(dest, n);
    }
}
