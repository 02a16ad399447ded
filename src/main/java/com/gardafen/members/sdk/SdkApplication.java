package com.gardafen.members.sdk;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

/**
 * The application: sets the SDK's application context and opens the local record store before
 * any activity starts.
 */
public class SdkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GardafenSdk.appContext = getApplicationContext();
        GardafenSdk.loadTypefaces();
        ActiveAndroid.initialize(this);
    }
}
