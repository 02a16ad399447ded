/*
 * Turns the logout alarm broadcast into background work unless MainActivity2.timersDisabled is
 * set. On Android 12 and later it enqueues a SessionTimerWorker job tagged "LogoutTimerWorker"
 * that carries logout notification data. On 8.0 to 11 it starts LogoutTimerAlarmService as a
 * foreground service, and below 8.0 it starts that service while holding a wake lock.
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

public class LogoutAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity2.timersDisabled) return;
        Intent iServ = new Intent(context, LogoutTimerAlarmService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            OneTimeWorkRequest logoutWorkRequest =
                    new OneTimeWorkRequest.Builder(SessionTimerWorker.class)
                            .setInputData(SessionNotifications.buildLogoutNotification(context))
                            .addTag("LogoutTimerWorker")
                            .build();
            WorkManager.getInstance(context).enqueue(logoutWorkRequest);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(iServ);
            } else {
                // LogoutTimerAlarmService releases this wake lock by calling completeWakefulIntent
                // when it finishes.
                WakefulBroadcastReceiver.startWakefulService(context, iServ);
            }
        }
    }
}
