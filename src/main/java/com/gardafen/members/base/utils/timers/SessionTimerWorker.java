/*
 * Decides in doWork, from the "logout" flag, whether to post a notice, tell the activity by
 * broadcast or end the session itself. It reads the shared statics MainActivity.activeInstance,
 * MainActivity.isInForeground and GardafenSdk.currentUser at the moment the work runs, so the
 * outcome depends on the app's state then and not when the work was enqueued. It always returns
 * success, so WorkManager never retries it.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkHelperBase;
import com.gardafen.members.sdk.data.UserSession;

/**
 * The session timer's work from Android 12 up (where the alarm receivers enqueue work instead of
 * starting a service): the input data of SessionNotifications (notification_title,
 * notification_body, logout) says whether the session ends now or is about to end. Like the timer
 * services, it tells a live activity through a local broadcast, posts the notice (id 2, so a
 * logout notice replaces a warning) while the app is in the background for a user without
 * biometrics, and with no live activity ends such a session here.
 */
public class SessionTimerWorker extends Worker {

    public SessionTimerWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data data = getInputData();
        // A missing flag reads as false, so input without it is handled as a warning.
        boolean logout = data.getBoolean("logout", false);
        boolean liveActivity = MainActivity.activeInstance != null;
        // With no signed-in user this stays false, so neither the notice nor the direct sign-out
        // happens.
        boolean sessionWithoutBiometrics = GardafenSdk.currentUser != null
                && !GardafenSdk.currentUser.hasBiometricsEnabled();

        // A warning needs a live activity, since there has to be a session left to extend.
        if (!MainActivity.isInForeground && sessionWithoutBiometrics && (logout || liveActivity)) {
            SdkHelperBase analytics = GardafenSdk.analytics;
            Notification notification = analytics.buildNotification(data.getString("notification_title"),
                    data.getString("notification_body"), context, analytics.getMainActivityClass(), null,
                    false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(2, notification);
        }

        if (!logout) {
            // The warning is broadcast whether or not an activity is alive; with no receiver
            // registered it simply reaches no one.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("warning_timer_intent"));
        } else if (liveActivity) {
            // A live activity signs the member out itself through its receiver, so the worker ends
            // the session directly only when there is none.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("logout_timer_intent"));
        } else if (sessionWithoutBiometrics) {
            // Example: a logout while the app is closed, for a user without biometrics, gives
            // liveActivity false, so the notice above was posted at id 2 and the session ends
            // here.
            UserSession.logOutBackgroundTasks();
        }
        return Result.success();
    }
}
