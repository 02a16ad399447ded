/*
 * Connects to the location manager service and exposes it as a FusedLocationService. The GmsClient
 * base drives binding with the start action, descriptor and minimum version given here, passes the
 * bound binder to createServiceInterface, and adds the client name to its service request; the
 * ServiceSupplier held here fetches the connected service on demand.
 */
package fusedlocation.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public class FusedLocationClient extends GmsClient {

    /**
     * Built during field initialization from a partly constructed client; it only keeps the
     * reference, so nothing is fetched until after connection.
     */
    protected final ServiceSupplier serviceConnector = new ServiceSupplier(this);

    private final String clientName;

    public FusedLocationClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String clientName, ClientSettings settings) {
        super(context, looper, 23, settings, callbacks, connectionFailedListener);
        // Kept for getGetServiceRequestExtraArgs, which puts it in the service request's extra
        // arguments.
        this.clientName = clientName;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        Bundle extras = new Bundle();
        extras.putString("client_name", this.clientName);
        return extras;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        // In the same process queryLocalInterface returns the service object itself; otherwise the
        // binder is wrapped in a proxy that parcels each call.
        return localInterface instanceof FusedLocationService ? localInterface : new FusedLocationServiceProxy(binder);
    }

    @Override
    protected final String getServiceDescriptor() {
        // This descriptor must match the one used in createServiceInterface() and in the proxy.
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 11717000;
    }

    @Override
    public final Feature[] getApiFeatures() {
        // The client asks for no optional features of the service.
        return new Feature[0];
    }

    /**
     * Fails unless the client is connected; the manager runs it before each call (checkConnected
     * itself is open to subclasses only).
     */
    public final void checkClientConnected() {
        checkConnected();
    }
}
