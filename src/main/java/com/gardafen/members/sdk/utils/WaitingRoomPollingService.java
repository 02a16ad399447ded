/*
 * Polls the consultation status on a worker thread, sends every status as a local
 * "consult_status_intent" broadcast, and posts a system notification when the app is not in use
 * and the status has changed. The thread starts in onCreate. It runs until onDestroy, a Completed
 * or Cancelled status, a missing SDK object, or, while not registered, the stored time limit is
 * passed. Intervals, backoff and the limit come from PreferencesStore.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;

import app.attachment.AppUtils;
import app.attachment.TdLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import res.AppStrings;

import app.thread.ThreadHelper;

import org.json.JSONObject;

public final class WaitingRoomPollingService extends Service {
    /**
     * Cleared only in onDestroy and checked at the top of each pass.
     */
    private boolean polling = true;
    private PreferencesStore consultStore = PreferencesStore.Companion.getInstance();

    private long getPollDelay() {
        // Re-read each pass in milliseconds, so a change of foreground or registered state takes
        // effect on the next wait.
        return MainActivity.isInForeground || GardafenSdk.isRegistered ? getVideoDelay() : getWaitingDelay();
    }

    private Thread pollingThread = ThreadHelper.companion.newThread(new Runnable() {
        @Override
        public void run() {

            while (polling) {
                long pollDelay = getPollDelay();
                if (GardafenSdk.tracker == null) {
                    stopSelf();
                    break;
                }
                TdLog.debug(this, "WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + GardafenSdk.isRegistered);

                if (GardafenSdk.currentScreen == null) {
                    stopSelf();
                    break;
                }

                GardafenSdk.apiClient = ApiClient.getInstance(getApplicationContext(), GardafenSdk.currentScreen);

                // The stored consultation id as a string; in tab mode an active tab id is polled
                // instead.
                String search_id = consultStore.getConsultationId() + "";

                if (AppUtils.usesTabs() && GardafenSdk.activeTab != -1)
                    search_id = GardafenSdk.activeTab + "";

                TdLog.debug(this, "WaitingRoomPollingService polling for consult_id: " + search_id);

                if (GardafenSdk.apiClient != null) {
                    JSONObject response = GardafenSdk.apiClient.getConsultStatus(search_id);

                    TdLog.debug(this, "WaitingRoomPollingService response: " + response);

                    if (response != null) {

                        Intent intent = new Intent("consult_status_intent");

                        String consultStatus = response.optString("consult_status");
                        String status_text = response.optString("status_text");
                        String message_text = response.optString("message_text");
                        String provider_title = response.optString("provider_title");
                        int consultation_id = response.optInt("consultation_id");

                        TdLog.debug(this, "WaitingRoomPollingService consultStatus: " + consultStatus);

                        intent.putExtra("status_text", status_text);
                        intent.putExtra("consultation_id", consultation_id);
                        intent.putExtra("provider_title", provider_title);
                        intent.putExtra("member_id", response.optInt("member_id"));
                        intent.putExtra("consult_status", consultStatus);

                        // Notifies only when not registered, not in the foreground, the status is
                        // not Requested, and it differs case-insensitively from the stored status,
                        // so a repeated status notifies once.
                        if (!GardafenSdk.isRegistered && !MainActivity.isInForeground) {
                            if (!consultStatus.equalsIgnoreCase("Requested")) {
                                if (!consultStatus.equalsIgnoreCase(consultStore.getConsultStatus())) {
                                    if (!(consultStatus.equalsIgnoreCase("Cancelled") || consultStatus.equalsIgnoreCase("Completed"))) {
                                        // Static so other code can read the last active
                                        // consultation; -1 until a non-terminal status arrives
                                        // here.
                                        lastConsultationId = consultation_id;
                                    }

                                    if (!AppUtils.usesTabs()) {
                                        TdLog.debug(this, "WaitingRoomPollingService setting notification...");

                                        String message = message_text.isEmpty() ? status_text : message_text;

                                        try {
                                            // If the class lookup or the build throws, no
                                            // notification appears, but the status is still stored
                                            // below.
                                            Class<?> cls = Class.forName("com.gardafen.members.AppMainActivity");
                                            String title = getString(AppStrings.notificationTitle);

                                            Notification notification = GardafenSdk.analytics.buildNotification(title, message, getApplicationContext(), cls, null, false, "NOTIFICATION_CHANNEL_ID_GENERAL");

                                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                            // Fixed id 1, so each notification replaces the last
                                            // one.
                                            notificationManager.notify(1, notification);
                                        } catch (Exception ignored) {

                                        }

                                        consultStore.setConsultStatus(consultStatus);
                                    }
                                }
                            }
                        }
                        // Sent for every non-null response, whether or not a notification was
                        // posted.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        if (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled")) {
                            stopSelf();
                            return;
                        }
                    } else {
                        // Only this pass is stretched: a 30 s interval with coefficient 1.5 waits
                        // 45000 ms, and the next pass starts again from 30000.
                        pollDelay = (long) (pollDelay * getBackoffCoefficient());
                        TdLog.debug(this, "api call failure, polling delay: " + pollDelay + ", coeff: " + getBackoffCoefficient());
                    }
                    if (GardafenSdk.isRegistered) {
                        // While registered the start time keeps moving, so the limit counts only
                        // from when registration ends.
                        consultStore.setPollingStartTime(System.currentTimeMillis());
                    } else {
                        final long pollingElapsed = System.currentTimeMillis() - consultStore.getPollingStartTime();
                        TdLog.debug(this, "WaitingRoomPollingService: polling for " + pollingElapsed / 1000f / 60f + " minutes");
                        // E.g. a limit of 30 minutes is 1800000 ms of polling since the stored
                        // start time.
                        if (pollingElapsed > getPollingTimeLimit()) {
                            TdLog.debug(this, "WaitingRoomPollingService stopped polling over time limit");
                            stopSelf();
                            return;
                        }
                    }

                    try {
                        Thread.sleep(pollDelay);
                    } catch (Exception ignored) {

                    }
                } else {
                    // No ApiClient could be obtained, so polling ends.
                    stopSelf();
                    break;
                }
            }
        }
    }, "waitingRoomPolling");

    public static int lastConsultationId = -1;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread sees this after its current request or sleep.
        polling = false;
    }

    private long getPollingTimeLimit() {
        return consultStore.getMaxPollingTime() * 1000L * 60L;
    }

    private long getWaitingDelay() {
        return consultStore.getBackgroundPollingInterval() * 1000L;
    }

    private float getBackoffCoefficient() {
        return consultStore.getFailureCoefficient();
    }

    private long getVideoDelay() {
        return consultStore.getForegroundPollingInterval() * 1000L;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // One thread per service instance; onStartCommand does not start it again.
        pollingThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system recreates the service, onCreate on the new instance starts a fresh thread.
        return START_STICKY;
    }
}
