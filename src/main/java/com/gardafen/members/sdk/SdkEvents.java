/*
 * Keeps every hook and user detail in private static fields behind a private constructor, one set
 * per process, read through static getters. Nothing in this class assigns them, so the getters
 * give null or false, and a caller must check a listener for null before calling it. getUserToken
 * is the only getter that substitutes a value: the app's label string.
 */
package com.gardafen.members.sdk;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The hooks through which a host program hears from the SDK (analytics events, navigation bar
 * transforms, geofence events) and hands it the signed-in user's details. The app runs on its own
 * here: no host sets them, so they stay empty (the app's name is then its own label).
 */
public final class SdkEvents {

    /** Receives analytics events as a map with "type" and "name". */
    public interface Listener {
        void onEvent(Map<String, String> event);
    }

    /** Receives the navigation bar transform values (depth, title fade, back and close buttons). */
    public interface TransformListener {
        void onTransform(View view, float[] values);
    }

    /** Receives geofence events when their handling is delegated to the host. */
    public interface GeofenceListener {
        void onGeofenceEvent(HashMap<String, Object> geofenceInfo);
    }

    /**
     * Null unless assigned; getListener returns it as it is.
     */
    private static Listener listener;
    private static TransformListener transformListener;
    private static GeofenceListener geofenceListener;
    /**
     * Defaults to false, so the SDK keeps drawing its own navigation bar.
     */
    private static boolean navBarHidden;
    private static String userToken;
    private static String userEmail;
    private static String userName;

    private SdkEvents() {
    }

    public static Listener getListener() {
        return listener;
    }

    public static TransformListener getTransformListener() {
        return transformListener;
    }

    public static GeofenceListener getGeofenceListener() {
        return geofenceListener;
    }

    /** True when the host draws its own navigation bar and the SDK's bar is collapsed. */
    public static boolean isNavBarHidden() {
        return navBarHidden;
    }

    /** The name of the app that the texts name ("Are you loving %s"): its own label while no host gave one. */
    public static String getUserToken() {
        // The label is read again on every call while no token is stored; when there is no context
        // either, the result is null.
        if (userToken == null && GardafenSdk.getContext() != null)
            return GardafenSdk.getContext().getString(res.AppStrings.gardafen_app_name);
        return userToken;
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static String getUserName() {
        return userName;
    }
}
