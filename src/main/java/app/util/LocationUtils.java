/*
 * Copies a device location's latitude and longitude into a request's values. attachLocation and
 * saveLocation do exactly what putLocation does.
 */
package app.util;

import android.location.Location;

import com.gardafen.members.sdk.api.ApiRequest;

/**
 * Puts a device location into a request's params ("latitude", "longitude"), so that the requests
 * built from it tell the server where the member is.
 */
public final class LocationUtils {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    private LocationUtils() {
    }

    public static void putLocation(final ApiRequest request, final Location location) {
        // With no request or no location nothing is written, so values already in the request
        // stay.
        if (request == null || location == null) {
            return;
        }
        // Both are doubles in degrees. Each call overwrites any values already under these keys.
        request.values.put(LATITUDE, location.getLatitude());
        request.values.put(LONGITUDE, location.getLongitude());
    }

    public static void attachLocation(final ApiRequest request, final Location location) {
        putLocation(request, location);
    }

    public static void saveLocation(final ApiRequest request, final Location location) {
        putLocation(request, location);
    }
}
