/*
 * Handles the logout timer when started by LogoutAlarmReceiver, which happens below Android 12. It
 * may post a "session ended" notification, then either tells a live MainActivity through a local
 * broadcast or logs the user out directly, and finally releases the receiver's wake lock. Users
 * with biometrics enabled get neither the notification nor the direct logout.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkHelperBase;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.UserSession;

import app.service.SessionIntentService;
import app.service.SessionNotifications;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class LogoutTimerAlarmService extends SessionIntentService {
    public LogoutTimerAlarmService() {
        super(LogoutTimerAlarmService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        GardafenSdk.tracker.update();

        // Notifies only while the app is in the background with a logged-in user. Id 2 is the same
        // one WarningTimerAlarmService uses, so this notice replaces a warning that is still
        // shown.
        if (!MainActivity.isInForeground && GardafenSdk.currentUser != null && !GardafenSdk.currentUser.hasBiometricsEnabled()) {
            SdkHelperBase analytics = GardafenSdk.analytics;
            String title = SessionNotifications.getAppName(this);
            String message = SessionNotifications.getSessionEndedText();
            Context context = this;
            Class<?> act = analytics.getMainActivityClass();
            boolean isSound = false;
            String channelId = "NOTIFICATION_CHANNEL_ID_USER_SESSION";
            Notification notification = analytics
                    .buildNotification(title, message, context, act, null, isSound, channelId);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(2, notification);
        }

        // With an activity alive, the logout is left to whatever listens for
        // "logout_timer_intent". Without one, only non-biometric users are logged out here.
        if (MainActivity.activeInstance != null) {
            Intent in = new Intent
                    ("logout_timer_intent");
            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
        } else {
            if (GardafenSdk.currentUser != null
                    && !GardafenSdk.currentUser.hasBiometricsEnabled()) {
                UserSession.logOutBackgroundTasks();
            }
        }

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
