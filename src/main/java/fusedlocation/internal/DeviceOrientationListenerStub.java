/*
 * Serves as the local binder endpoint for device orientation listeners and resolves a binder back
 * to a listener when that listener lives in this process.
 */
package fusedlocation.internal;

import android.os.IBinder;
import android.os.IInterface;

/** The endpoint of a device orientation listener, under the descriptor the location service uses. */
public class DeviceOrientationListenerStub extends BinderStub {
    /**
     * Passed to the superclass in the constructor; queryLocalInterface finds a local listener only
     * under this same descriptor.
     */
    static final String DESCRIPTOR = "com.google.android.gms.location.IDeviceOrientationListener";

    public DeviceOrientationListenerStub() {
        super(DESCRIPTOR);
    }

    /** The local listener behind a binder, or the binder itself when the listener is remote. */
    public static IInterface asInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        // A remote binder is wrapped in a lambda IInterface whose asBinder returns that binder.
        return local != null ? local : () -> binder;
    }
}
