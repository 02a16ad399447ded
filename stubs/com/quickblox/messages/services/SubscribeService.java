// A stand-in for the QuickBlox SDK's push subscription service. No QuickBlox push service is
// available, so it only remembers, per app, whether the device asked to be subscribed.
package com.quickblox.messages.services;

import android.content.Context;

public final class SubscribeService {
    private static final String PREFS = "quickblox_push_subscription";
    private static final String SUBSCRIBED = "subscribed";

    private SubscribeService() {
    }

    /** forceSubscribe subscribes again even when already subscribed. */
    public static void subscribeToPushes(Context context, boolean forceSubscribe) {
        if (forceSubscribe || !isSubscribed(context)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(SUBSCRIBED, true).apply();
        }
    }

    public static void unSubscribeFromPushes(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(SUBSCRIBED, false).apply();
    }

    public static boolean isSubscribed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SUBSCRIBED, false);
    }
}
