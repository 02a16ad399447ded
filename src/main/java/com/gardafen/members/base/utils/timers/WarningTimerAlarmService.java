/*
 * Handles the session-warning timer when started by WarningAlarmReceiver, which happens below
 * Android 12. It puts itself in the foreground where required, always broadcasts
 * "warning_timer_intent" to in-app listeners, may post a "session ending" notification, and then
 * releases the receiver's wake lock.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkHelperBase;
import com.gardafen.members.sdk.GardafenSdk;

import app.attachment.AppUtils;
import app.service.SessionIntentService;
import app.service.SessionNotifications;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WarningTimerAlarmService extends SessionIntentService {
  public WarningTimerAlarmService() {
    super(WarningTimerAlarmService.class.getSimpleName());
  }

  @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // The receiver starts this service with startForegroundService on 8.0 and later, which
        // expects startForeground to be called soon after. Id 3 keeps this placeholder apart from
        // the session notices on id 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = AppUtils.buildForegroundNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION");
            startForeground(3, notification);
        }
        Intent in = new Intent
                ("warning_timer_intent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);

        // Unlike the logout service, this notice needs both a backgrounded app and a live
        // MainActivity instance. It shares id 2, so a later logout notice replaces it.
        if (!MainActivity.isInForeground && GardafenSdk.currentUser != null && !GardafenSdk.currentUser.hasBiometricsEnabled() && MainActivity.activeInstance != null) {
            SdkHelperBase analytics = GardafenSdk.analytics;
            String title = SessionNotifications.getAppName(this);
            String message = SessionNotifications.buildSessionEndingMessage(this);
            Context context = this;
            Class<?> act = analytics.getMainActivityClass();
            boolean isSound = false;
            String channelId = "NOTIFICATION_CHANNEL_ID_USER_SESSION";
            Notification notification = analytics
                    .buildNotification(title, message, context, act, null, isSound, channelId);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(2, notification);
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
