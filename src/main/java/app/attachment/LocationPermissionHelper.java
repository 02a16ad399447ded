/*
 * Answers location permission questions for a Context without throwing on a null one: a null
 * context counts as no permission.
 */
package app.attachment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks of the location permissions.
 */
public final class LocationPermissionHelper {

    private LocationPermissionHelper() {
    }

    /** Precise (fine) location is granted. */
    public static boolean hasFineLocationPermission(final Context context) {
        return context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Fine or coarse location is granted. */
    public static boolean hasLocationPermission(final Context context) {
        // Coarse is checked only when fine is missing, since fine alone already answers the
        // broader question.
        return hasFineLocationPermission(context)
                || (context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
