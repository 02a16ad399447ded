/*
 * Declares the location services API for Play services: API pairs a LocationClientBuilder, which
 * builds the client, with CLIENT_KEY, the key the connected SessionEventListener client is found
 * under.
 */
package location;

import com.google.android.gms.common.api.Api;

import fusedlocation.internal.SessionEventListener;

/** The location services API: its clients are SessionEventListeners built by LocationClientBuilder. */
public final class LocationApi {

    static final Api.ClientKey<SessionEventListener> CLIENT_KEY = new Api.ClientKey<>();

    @SuppressWarnings("unchecked")
    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("LocationServices.API", new LocationClientBuilder(), CLIENT_KEY);

    private LocationApi() {
    }
}
