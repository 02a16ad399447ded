package location;

import android.content.Context;
import android.os.Looper;

/**
 * Used to generate clients for the Location APIs.
 */
final class LocationClientBuilder
extends a7.a_2.a_3 {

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
    public final a7.a_2.f_2 c(Context context,
            Looper looper, d7.e_2 settings, Object options,
            a7.f_2.b_2 connectionCallbacks, a7.f_2.c_2 connectionFailedListener) {
                // The cast only checks that the caller passed the no-options type; the value
                // itself is never used after that.
                a7.a_2.d_2.c_2 noOptions = (a7.a_2.d_2.c_2) options;
                // The string names the service session this client connects to; the same settings
                // and callbacks are handed through unchanged.
                return new fusedlocation.internal.SessionEventListener(context, looper,
                        connectionCallbacks, connectionFailedListener, "locationServices", settings);
    }
}
