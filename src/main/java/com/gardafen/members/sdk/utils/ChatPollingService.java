/*
 * Runs a started service that sends one chat polling request after another on a worker thread and
 * hands each successful response to the static chat screen on that screen's UI handler.
 * onStartCommand reads the wait and timeout values and the request action from a JSON extra, may
 * go to the foreground, and starts the one thread made in the constructor. pollLoop then keeps two
 * timers: how long the network has been down and how long requests have failed or returned no
 * fields. When either passes its limit, the loop posts a message to the screen and stops the
 * service.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;

import app.attachment.ActionParser;
import app.attachment.AppUtils;
import app.attachment.JsonUtil;
import app.attachment.TdLog;

import app.screens.TtsChatScreen;

import app.thread.ThreadHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPollingService extends Service {

    /**
     * Shared with the worker thread, which stops at once if this is null; every call into it is
     * posted to its host's UI handler.
     */
    public static TtsChatScreen chatScreen;
    public static String intentKey = "intent_chat_polling_service";

    /**
     * Cleared by onDestroy, a stop action or a timeout; checked at the top of each pass and again
     * after the blocking request returns.
     */
    private boolean shouldRun = true;

    /**
     * Wait and timeout values are in seconds, read in onStartCommand with defaults 15, 300 and
     * 180.
     */
    private int noConnectionWaitSec;
    private int noResponseTimeoutSec;
    private int noConnectionTimeoutSec;

    /**
     * -1 means no outage is being timed; otherwise the time in milliseconds when the network was
     * first seen down.
     */
    private long noConnectionSince = -1;
    private long noResponseSince = -1;
    /**
     * -1 until a response is empty or fails; e.g. noResponseSince 10000 and now 40000 gives 30000.
     */
    private long elapsedNoResponse = -1;

    /**
     * Its value goes to makeApiCall after the HTTP method, and its data JSON becomes the POST
     * parameters.
     */
    private FieldAction action;

    /**
     * Made once, so a second onStartCommand gets IllegalThreadStateException from start(), which
     * is logged and ignored.
     */
    private Thread pollingThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    private void pollLoop() {
        mainLoop:
        while (shouldRun) {
            if (GardafenSdk.tracker == null) {
                stopSelf();
                return;
            }

            if (GardafenSdk.currentScreen == null) {
                shouldRun = false;
                stopSelf();
                return;
            }

            if (GardafenSdk.apiClient == null) {
                shouldRun = false;
                stopSelf();
                return;
            }

            if (chatScreen == null) {
                shouldRun = false;
                stopSelf();
                return;
            }

            boolean internet = AppUtils.isNetworkAvailable(getApplicationContext());

            // Checked before the network state, so an outage ends the loop even mid-retry: with
            // wait 15 and timeout 180, about the thirteenth offline pass exceeds 180000 ms.
            if (noConnectionSince != -1 && (System.currentTimeMillis() - noConnectionSince > (noConnectionTimeoutSec * 1000))) {
                if (chatScreen != null)
                    chatScreen.host.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            chatScreen.showNoConnectionMessage();
                        }
                    });
                shouldRun = false;
                stopSelf();
                return;
            }

            // Offline: mark the outage start once, sleep, and retry without sending a request.
            if (!internet) {
                if (noConnectionSince == -1)
                    noConnectionSince = System.currentTimeMillis();

                try {
                    Thread.sleep(noConnectionWaitSec * 1000);
                } catch (Exception ignored) {
                }
                continue mainLoop;
            }

            // Reaching this line means the network is up, which ends any outage timing.
            noConnectionSince = -1;

            final long start = System.currentTimeMillis();

            if (action == null)
                continue mainLoop;

            // If action.data fails to convert, the map stays empty and the request is still sent.
            HashMap map = new HashMap();
            try {
                map.putAll(JsonUtil.toMap(action.data));
            } catch (Exception ignored) {
            }

            TdLog.debug(this, " sending poll request with params: " + map);

            // first is a Boolean success flag; second is the JSONObject on success, otherwise the
            // failure detail that is logged.
            Pair p = GardafenSdk.apiClient.makeApiCall(ApiClient.HttpMethod.POST, action.value, map, false);
            TdLog.debug(this, p.first + " response time: " + (System.currentTimeMillis() - start));

            // onDestroy may run while the call blocks; this response is then dropped.
            if (!shouldRun) {
                TdLog.warn(this, "shouldRun=false, exiting! ");
                return;
            }

            if ((Boolean) p.first) {
                ApiResponse response = new ApiResponse(chatScreen.host, (JSONObject) p.second);
                // A stop action ends the loop at the next check, but this response is still posted
                // to the screen.
                for (FieldAction action : response.actions) {
                    if (action.type.equals("chatPollingStop")) {
                        shouldRun = false;
                        stopSelf();
                    }
                }
                TdLog.debug(this, " response success, received " + response.fields.size() + " fields");
                // Any fields reset the no-response timer; empty responses keep counting from the
                // first empty one.
                if (response.fields.size() > 0) {
                    noResponseSince = -1;
                    elapsedNoResponse = -1;
                } else {
                    if (noResponseSince == -1)
                        noResponseSince = System.currentTimeMillis();

                    elapsedNoResponse = (System.currentTimeMillis() - noResponseSince);
                }

                if (chatScreen != null)
                    chatScreen.host.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            chatScreen.onResponse(response);
                        }
                    });
            } else {
                // A failure counts as no response and waits the offline interval, so failures do
                // not repeat back to back.
                TdLog.error(this, " response FAILED: " + p.second);
                if (noResponseSince == -1)
                    noResponseSince = System.currentTimeMillis();
                try {
                    Thread.sleep(noConnectionWaitSec * 1000);
                } catch (Exception ignored) {
                }
                elapsedNoResponse = (System.currentTimeMillis() - noResponseSince);
            }

            TdLog.debug(this, " elapsedNoResponse: " + elapsedNoResponse);

            // E.g. with a 300 s timeout, once now minus the first empty or failed response exceeds
            // 300000 ms the message is shown.
            if ((elapsedNoResponse != -1) && (elapsedNoResponse > (noResponseTimeoutSec * 1000))) {
                if (chatScreen != null)
                    chatScreen.host.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            chatScreen.showNoResponseMessage();
                        }
                    });
                shouldRun = false;
                stopSelf();
                return;
            }
        }
    }

    public ChatPollingService() {
        pollingThread = ThreadHelper.companion.newThread(this::pollLoop, "chatPolling");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart of this sticky service; nothing is started.
        if (intent == null)
            return START_NOT_STICKY;
        String payload = intent.getStringExtra(intentKey);

        JSONObject json = null;
        try {
            json = new JSONObject(payload);
        } catch (JSONException ignored) {
        }

        if (json == null)
            return START_NOT_STICKY;

        noConnectionWaitSec = json.optInt("interval_no_connection_wait", 15);
        noResponseTimeoutSec = json.optInt("interval_no_response_timeout", 5 * 60);
        noConnectionTimeoutSec = json.optInt("interval_no_connection_timeout", 3 * 60);

        // On API 26 and up, the service becomes a foreground service with notification id 3; the
        // text comes from the JSON and may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = AppUtils.createNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", json.optString("notification_chat_in_progress", null));
            startForeground(3, notification);
        }

        action = ActionParser.parse(json.optJSONObject("action"));
        TdLog.debug(this, " chat polling service started, action: " + action);

        try {
            pollingThread.start();
        } catch (IllegalThreadStateException e) {
            TdLog.error(this, " worker thread already started. ");
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TdLog.debug(this, " chat polling service stopped");

        // The thread sees this only at its next check, so a sleep or request in progress finishes
        // first.
        shouldRun = false;
    }
}
