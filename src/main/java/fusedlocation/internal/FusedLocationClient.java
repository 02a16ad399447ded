package fusedlocation.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/**
 * Binds to the location manager service and exposes it as FusedLocationService.
 */
public class FusedLocationClient extends d7.h_2 {

    protected final e0_2<FusedLocationService> serviceConnector = new ServiceSupplier(this);

    private final String clientName;

    public FusedLocationClient(Context context, Looper looper, a7.f_2.b_2 callbacks, a7.f_2.c_2 connectionFailedListener, String clientName, d7.e_2 settings) {
        // The caller's name is kept so it can be sent in the connection extras.
        super(context, looper, 23, settings, callbacks, connectionFailedListener);
        this.clientName = clientName;
    }

    @Override
    protected final Bundle E() {
        // The client_name extra tells the service which caller this is. It may be null.
        Bundle extras = new Bundle();
        extras.putString("client_name", this.clientName);
        return extras;
    }

    @Override
    protected final IInterface w(IBinder binder) {
        // A null binder yields a null interface.
        if (binder == null) {
            return null;
        }
        // A same-process binder returns the local object directly. Otherwise calls are marshalled
        // through a proxy.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        return localInterface instanceof FusedLocationService ? localInterface : new FusedLocationServiceProxy(binder);
    }

    @Override
    protected final String I() {
        // This descriptor must match the one used in w() and in the proxy.
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected final String J() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    public final int n() {
        return 11717000;
    }

    @Override
    public final z6.d_2[] z() {
        return d8.a1_2.f;
    }
}
