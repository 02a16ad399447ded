/*
 * Handles location for the screens through callbacks that may each be null, since run skips nulls.
 * requestPermission and requestPreciseLocation set a permission-result listener on the activity
 * before asking, and autoEnableLocation sets an activity-result listener before the settings
 * prompt; each listener clears itself once its own request code answers. Once location is
 * permitted, readLocation takes the fused provider's last location, asks for a fresh one when
 * there is none, and without Play services uses the platform's newest fix. Every successful read
 * goes through deliver, which stores lastLocation, tells the screen and then runs onSuccess.
 */
package com.gardafen.members.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import app.attachment.AppUtils;
import app.attachment.LocationPermissionHelper;
import app.attachment.TdLog;
import app.screen.BaseScreen;

/**
 * The member's location for the screens (MainActivity.locationHelper): asks for the location
 * permission, asks to turn location on, and reads the device location with Play services' fused
 * location provider. A location read is kept in lastLocation and handed to the asking screen
 * (BaseScreen.onLocationChanged).
 */
public final class LocationHelper {

    /**
     * The two codes let each listener pick out the answer to its own request among all the results
     * the activity receives.
     */
    private static final int PERMISSION_REQUEST_CODE = 4711;
    private static final int SETTINGS_REQUEST_CODE = 4712;

    private final MainActivity2 activity;

    /** The last location read, or null before one was read. */
    public Location lastLocation;

    public LocationHelper(MainActivity2 activity) {
        this.activity = activity;
    }

    /** Runs onGranted once location is permitted (asking for it when needed), else onDenied. */
    public void requestPermission(final Runnable onGranted, final Runnable onDenied) {
        // With the permission already held, no listener is set and onGranted runs at once, on the
        // caller's thread.
        if (LocationPermissionHelper.hasLocationPermission(activity)) {
            run(onGranted);
            return;
        }
        activity.setPermissionResultListener((requestCode, permissions, grantResults) -> {
            // Answers to other request codes are ignored and leave this listener waiting for its
            // own.
            if (requestCode != PERMISSION_REQUEST_CODE) return;
            // Cleared before the callbacks run, so a callback that asks again can set its own
            // listener without it being wiped afterwards.
            activity.setPermissionResultListener(null);
            if (isGranted(grantResults)) {
                run(onGranted);
            } else {
                run(onDenied);
            }
        });
        // Fine and coarse are asked for together; a member who grants only coarse still counts as
        // granted through isGranted.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Reads the location for the screen, asking for the permission first when needed: onSuccess
     * runs after the screen got the location; onDenied when the member refused the permission (the
     * screen is told too); onFailure when no location could be read.
     */
    public void checkPermission(final BaseScreen screen, final Runnable onSuccess, final Runnable onDenied,
                                final Runnable onFailure) {
        // The screen hears of a grant only when the prompt was needed: a screen that asks again from
        // onLocationPermissionGranted (ConsultSearch) would otherwise loop.
        final boolean alreadyGranted = LocationPermissionHelper.hasLocationPermission(activity);
        requestPermission(() -> {
            if (screen != null && !alreadyGranted) screen.onLocationPermissionGranted();
            readLocation(screen, onSuccess, onFailure);
        }, () -> {
            if (screen != null) screen.onLocationPermissionDenied();
            // A null onDenied falls back to onFailure, so a caller with a single error callback
            // still hears of the refusal.
            run(onDenied != null ? onDenied : onFailure);
        });
    }

    /** The same as checkPermission, with the callbacks in the order the navigation passes them. */
    public void fetchLocation(BaseScreen screen, Runnable onFailure, Runnable onDenied, Runnable onSuccess) {
        checkPermission(screen, onSuccess, onDenied, onFailure);
    }

    /** Reads the location for the screen once location is permitted; onFailure when it cannot be read. */
    public void requestLocationAccess(Runnable onFailure, BaseScreen screen) {
        // onSuccess is null, so a location that is read reaches only the screen; a refusal and a
        // failed read both run onFailure.
        checkPermission(screen, null, onFailure, onFailure);
    }

    /**
     * The precise location for the screen: read at once when permitted; otherwise the permission is
     * asked for and the screen is told the answer (onLocationPermissionGranted / Denied).
     */
    public void requestPreciseLocation(final Runnable onError, final BaseScreen screen) {
        // Only the fine permission counts here, so a member who granted coarse alone is asked
        // again.
        if (LocationPermissionHelper.hasFineLocationPermission(activity)) {
            readLocation(screen, null, onError);
            return;
        }
        activity.setPermissionResultListener((requestCode, permissions, grantResults) -> {
            if (requestCode != PERMISSION_REQUEST_CODE) return;
            activity.setPermissionResultListener(null);
            if (isGranted(grantResults)) {
                // A grant tells the screen but reads no location here; onError runs only on a
                // refusal.
                if (screen != null) screen.onLocationPermissionGranted();
            } else {
                if (screen != null) screen.onLocationPermissionDenied();
                run(onError);
            }
        });
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
    }

    /** Reads the current location for the screen (location must be permitted). */
    public void requestLocationUpdates(BaseScreen screen, Runnable onSuccess, Runnable onDenied, Runnable onFailure) {
        // Never prompts: without the permission, only onDenied runs and nothing is read.
        if (!LocationPermissionHelper.hasLocationPermission(activity)) {
            run(onDenied);
            return;
        }
        readLocation(screen, onSuccess, onFailure);
    }

    /**
     * Turns location alerts on for the screen: once location is permitted the screen's alerts are
     * enabled and the location updates of the geofences start; onDenied runs when it is refused.
     */
    public void start(Runnable onDenied, final BaseScreen screen) {
        requestPermission(() -> {
            if (screen != null) screen.onEnableAlerts();
            // With GardafenSdk.analytics null, only the screen's alerts are turned on.
            if (GardafenSdk.analytics != null) GardafenSdk.analytics.startLocationUpdates();
        }, onDenied);
    }

    /**
     * Makes sure the device's location is on: onEnabled runs when it is (or the member turned it on
     * in the system prompt); onDismiss when the prompt was dismissed or cannot be shown.
     */
    public void autoEnableLocation(final Runnable onEnabled, final Runnable onDismiss) {
        // High accuracy with a 10000 ms interval is what the device settings are checked against;
        // the request itself starts no updates.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .build();
        LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
                .addOnSuccessListener(response -> run(onEnabled))
                .addOnFailureListener(e -> {
                    // Only a resolvable failure can show the system prompt; any other failure
                    // counts as dismissed.
                    if (!(e instanceof ResolvableApiException)) {
                        run(onDismiss);
                        return;
                    }
                    // Set before the prompt starts, so its result cannot come back before anything
                    // listens for it.
                    activity.setActivityResultListener((requestCode, resultCode, data) -> {
                        if (requestCode != SETTINGS_REQUEST_CODE) return;
                        activity.setActivityResultListener(null);
                        // RESULT_OK means the member turned location on in the prompt; a cancel or
                        // any other code runs onDismiss.
                        run(resultCode == Activity.RESULT_OK ? onEnabled : onDismiss);
                    });
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(activity, SETTINGS_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException sendError) {
                        // The prompt never opened, so the listener set above is taken back before
                        // onDismiss runs.
                        activity.setActivityResultListener(null);
                        run(onDismiss);
                    }
                });
    }

    /** The last known location, else the current one; handed to the screen and kept in lastLocation. */
    @SuppressWarnings("MissingPermission")
    private void readLocation(final BaseScreen screen, final Runnable onSuccess, final Runnable onFailure) {
        try {
            if (!AppUtils.hasPlayServices(activity)) {
                // Without Play services the platform's location manager gives the newest fix.
                Location newest = newestFix(activity);
                if (newest != null) deliver(newest, screen, onSuccess);
                else run(onFailure);
                return;
            }
            LocationServices.getFusedLocationProviderClient(activity).getLastLocation()
                    .addOnSuccessListener(location -> {
                        // getLastLocation succeeds with null when no fix is cached, and only then
                        // is a fresh current location asked for.
                        if (location != null) {
                            deliver(location, screen, onSuccess);
                        } else {
                            readCurrentLocation(screen, onSuccess, onFailure);
                        }
                    })
                    .addOnFailureListener(e -> {
                        TdLog.error(this, "last location failed: " + e.getMessage());
                        // A failed last-location lookup goes straight to onFailure, without trying
                        // the current location.
                        run(onFailure);
                    });
        } catch (SecurityException e) {
            // A SecurityException from the location calls, as when the permission is missing, ends
            // in onFailure instead of propagating.
            run(onFailure);
        }
    }

    /** The platform location manager's newest last known fix over the enabled providers, or null. */
    @SuppressWarnings("MissingPermission")
    public static Location newestFix(Context context) {
        // Inside readLocation this runs within its try, so a SecurityException from
        // getLastKnownLocation ends in onFailure there; other callers must catch it themselves.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Only enabled providers are asked; with none enabled, or none holding a fix, the result
        // is null.
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            // The latest fix by getTime wins, e.g. a fix at 5000 ms beats one at 1000 ms; on equal
            // times the provider listed first is kept.
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        }
        return newest;
    }

    @SuppressWarnings("MissingPermission")
    private void readCurrentLocation(final BaseScreen screen, final Runnable onSuccess, final Runnable onFailure) {
        try {
            LocationServices.getFusedLocationProviderClient(activity)
                    .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            deliver(location, screen, onSuccess);
                        } else {
                            // A null current location means no fix could be had, and it counts as
                            // a failure.
                            run(onFailure);
                        }
                    })
                    .addOnFailureListener(e -> run(onFailure));
        } catch (SecurityException e) {
            run(onFailure);
        }
    }

    private void deliver(Location location, BaseScreen screen, Runnable onSuccess) {
        // Stored before the screen is told, so a screen that reads lastLocation from
        // onLocationChanged already sees the new fix.
        lastLocation = location;
        if (screen != null) screen.onLocationChanged(location);
        run(onSuccess);
    }

    private static boolean isGranted(int[] grantResults) {
        for (int result : grantResults) {
            // Any single grant is enough, e.g. fine denied with coarse granted counts as granted;
            // an empty array, as an interrupted prompt gives, counts as denied.
            if (result == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    private static void run(Runnable runnable) {
        if (runnable != null) runnable.run();
    }
}
