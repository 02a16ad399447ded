/*
 * Runs once per process ahead of any activity, and the order of steps in onCreate matters because
 * PreferencesStore and the later steps read the SDK fields set first.
 */
package com.gardafen.members.sdk;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

/**
 * The application: sets the SDK's application context, opens the local record store and starts
 * Firebase (push registration's token) before any activity starts. It gives WorkManager its
 * configuration (the session timers' work).
 */
public class SdkApplication extends Application implements androidx.work.Configuration.Provider {

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // the process WorkManager runs its work in (the app has only the one)
        return new androidx.work.Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because PreferencesStore.getInstance builds its store from this context.
        GardafenSdk.appContext = getApplicationContext();
        // the views' size unit in pixels (the display density, also the SDK's display scale); the current size follows the font scale
        GardafenSdk.scaleFactor = GardafenSdk.defaultFontSize = getResources().getDisplayMetrics().density;
        // For example, a density of 2.0 with a font scale of 1.3 gives 2.6 here.
        GardafenSdk.currentFontSize = getResources().getDisplayMetrics().scaledDensity;
        GardafenSdk.loadTypefaces();
        // Must run before any ActiveAndroid model is read or saved.
        ActiveAndroid.initialize(this);
        com.google.firebase.FirebaseApp.initializeApp(this); // from its settings in the string resources
    }
}
