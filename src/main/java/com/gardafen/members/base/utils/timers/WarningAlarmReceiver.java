/*
 * Turns the session-warning alarm broadcast into background work unless
 * MainActivity2.timersDisabled is set. On Android 12 and later it enqueues a SessionTimerWorker
 * job tagged "WarningTimerWorker" that carries the session-ending notification data. On 8.0 to 11
 * it starts WarningTimerAlarmService as a foreground service, and below 8.0 it starts the service
 * while holding a wake lock that the service releases when done.
 */
package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.service.SessionNotifications;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.gardafen.members.sdk.MainActivity2;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WarningAlarmReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (MainActivity2.timersDisabled) return;

    Intent iServ = new Intent(context, WarningTimerAlarmService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      OneTimeWorkRequest warningWorkRequest =
              new OneTimeWorkRequest.Builder(SessionTimerWorker.class)
                      .setInputData(SessionNotifications.buildSessionEndingNotification(context))
                      .addTag("WarningTimerWorker")
                      .build();
      WorkManager.getInstance(context).enqueue(warningWorkRequest);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(iServ);
      } else {
        WakefulBroadcastReceiver.startWakefulService(context, iServ);
      }
    }
  }
}
