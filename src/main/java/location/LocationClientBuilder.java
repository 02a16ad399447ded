package location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Used to generate clients for the Location APIs.
 */
final class LocationClientBuilder
extends Api.AbstractClientBuilder {

    /**
     * Creates a fused location client.
     * 
     * @param context The context in which this services an action.
     * @param looper A looper for the client.
     * @param settings Client settings.
     * @param options Initialization options.
     * @param connectionCallbacks Callbacks for the connection.
     * @param connectionFailedListener A listener for a failed connection.
     * @return a fused location client.
     */
    @Override
    public final Api.Client buildClient(Context context,
            Looper looper, ClientSettings settings, Object options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                // The cast only checks that the caller passed the no-options type; the value
                // itself is never used after that.
                Api.ApiOptions.NoOptions noOptions = (Api.ApiOptions.NoOptions) options;
                // The string names the service session this client connects to; the same settings
                // and callbacks are handed through unchanged.
                return new fusedlocation.internal.SessionEventListener(context, looper,
                        connectionCallbacks, connectionFailedListener, "locationServices", settings);
    }
}
