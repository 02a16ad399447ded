/*
 * Default analytics and platform helper that an app can subclass. Most hooks here are empty or
 * return fixed defaults, while the rest forward tracking to GardafenSdk, build notifications,
 * format localized strings, pass location fixes to a GeofenceHandler and register the Firebase
 * token with the server. GardafenSdk.analytics holds the instance in use, and some methods here
 * read it rather than this, such as for the notification icon.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import com.gardafen.members.sdk.api.ApiClient;

import app.attachment.AppUtils;
import app.attachment.EmptyHolder;
import app.attachment.EventCategory;
import app.attachment.TdLog;

import app.geofence.GeofenceHandler;

import app.thread.ThreadHelper;

import res.AppStrings;
import res.DrawableRes;

import location.LocationProvider;

import java.util.HashMap;
import java.util.Map;

public class SdkHelperBase {

    /**
     * Created on first use by setLocation or startLocationUpdates.
     */
    protected GeofenceHandler locationHelper;

    /**
     * Always sends the event to Piwik. When isAppsFlyerTracked is set, it also gives any SdkEvents
     * listener a map with type "event" and the action name, and passes {"success": true} to
     * trackAppsFlyerValues, which here only logs.
     */
    public void trackAnalyticsEvent(String action, String category, String label, boolean isAppsFlyerTracked) {
        TdLog.info(GardafenSdk.class, " analytics event: " + action + ", category: " + category + ", label: " + label);
        GardafenSdk.trackEvent(action, category, label);
        if (isAppsFlyerTracked) {
            SdkEvents.Listener listener = SdkEvents.getListener();
            if (listener != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "event");
                map.put("name", action);
                listener.onEvent(map);
            }
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("success", true);
            trackAppsFlyerValues(action, eventValue);
        }
    }

    /**
     * Hook with no body here; logEvent hands it "category: message".
     */
    public void onLogEvent(String msg) {
    }

    /** A log line of the given category, handed to onLogEvent. */
    public void logEvent(EventCategory category, String msg) {
        TdLog.info(GardafenSdk.class, category + ": " + msg);
        onLogEvent(category + ": " + msg);
    }

    public void log(EventCategory category, String msg) {
        logEvent(category, msg);
    }

    /** An error worth reporting: logged and handed to onError. */
    public void reportException(Exception e) {
        TdLog.error(GardafenSdk.class, "exception: " + e.getMessage());
        onError(e);
    }

    public void recordException(Exception e) {
        reportException(e);
    }

    /** Reports an error (same as reportException). */
    public void report(Exception e) {
        reportException(e);
    }

    /** A notice about the app (e.g. "notifications/rooted_device/..."), tracked as a screen path. */
    public void sendNotification(String path) {
        trackScreen(path);
    }

    /** A successful login, as an analytics event. */
    public void trackLogin() {
        trackAnalyticsEvent("Login", "login", "", true);
    }

    /** The phone number of the call center named in account error messages. */
    public String getCallCenterPhone() {
        return GardafenSdk.appContext.getString(AppStrings.callCenterPhone);
    }

    /** The address problem reports are sent to when the option names none. */
    public String getSupportEmail() {
        return GardafenSdk.appContext.getString(AppStrings.supportEmail);
    }

    public void trackAppsFlyerEvent(String action, String category, String label) {
        TdLog.info(GardafenSdk.class, " App Flyer analytics event: " + action + ", category: " + category + ", label: " + label);
    }

    public void trackAppsFlyerValues(String action, Map<String, Object> values) {
        TdLog.info(GardafenSdk.class, " App Flyer analytics event: " + action + ", values: " + values);
    }

    /**
     * Defaults for subclasses to override: no feature enabled and no active session.
     */
    public boolean isFeatureEnabled() {
        return false;
    }

    public boolean isSessionActive() {
        return false;
    }

    public void onScreenChanged(String name) {
    }

    public void onContextReady(Context context) {
    }

    public EmptyHolder parseIntent(Intent intent) {
        return null;
    }

    public void onUserAction(EventCategory actionName, String actionContent) {
    }

    public void onEventWithParams(EventCategory eventName, String eventCategory, Map<String, String> params) {
    }

    public void onError(final Exception e) {
    }

    public void onProgress(int percent) {
    }

    /**
     * Returns an empty string instead of null when no token is set; the two getters below follow
     * the same rule.
     */
    public String getUserToken() {
        if (SdkEvents.getUserToken() == null)  return "";
        return SdkEvents.getUserToken();
    }

    public String getUserEmail() {
        if (SdkEvents.getUserEmail() == null)  return "";
        return SdkEvents.getUserEmail();
    }

    public String getUserName() {
        if (SdkEvents.getUserName() == null)  return "";
        return SdkEvents.getUserName();
    }

    public Class getMainActivityClass() {
        return MainActivity.class;
    }
    public int getNotificationIcon() {
        return DrawableRes.notificationIcon;
    }

    /**
     * Unlike trackAnalyticsEvent with the flag set, this sends only the Piwik event.
     */
    public void trackEvent(String eventName, String category, String label) {
        trackAnalyticsEvent(eventName, category, label, false);
    }

    /**
     * Builds, but does not post, an alarm-category notification whose tap opens an activity; the
     * timer services post it with NotificationManager.notify.
     */
    public Notification buildNotification(String messageTitle, String messageBody, Context context, Class<?> cAct, Map<String, String> analyticsParams, boolean isSound, String channelId) {
        Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(GardafenSdk.analytics.getNotificationIcon())
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentTitle(messageTitle);

        // Sound uses raw/phone_ring. The vibration starts now, while building, not when the
        // notification is shown: after 100 ms it buzzes six times for 1500 ms with 2500 ms gaps,
        // about 21.6 s in all, and -1 plays the pattern once.
        if (isSound) {
            notificationBuilder.setSound(defaultSoundUri);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long[] patternRingOff = {100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500};
            if (vibrator != null) {
                vibrator.vibrate(patternRingOff, -1);
            }
        }

        notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
        // Channels exist only from Android 8.0; a null channelId leaves the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
            notificationBuilder.setChannelId(channelId);
        }

        Intent intent = new Intent();
        // Extras come only from addExtras, which does nothing here, so in this class the intent
        // carries none.
        if (analyticsParams != null && analyticsParams.size() > 0) {
            addExtras(intent, analyticsParams);
        }

        // The target is cAct, otherwise the analytics helper's main activity; with neither, the
        // intent has no component set.
        if (cAct != null) {
            intent.setClass(context, cAct);
        } else if (GardafenSdk.analytics != null && GardafenSdk.analytics.getMainActivityClass() != null) {
            intent.setClass(context, GardafenSdk.analytics.getMainActivityClass());
        }

        PendingIntent pendingIntent;
        // Android 12 and later require a mutability flag. With request code 0 and
        // FLAG_UPDATE_CURRENT, notifications that open the same activity share one PendingIntent,
        // and the newest extras replace the older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    public void addExtras(Intent intent, Map<String, String> analyticsParams) {
        return;
    }

    public void onActivityAttached(MainActivity activity) {
        return;
    }

    public void onResume() {
        return;
    }

    public String localize(String translationKey, Object... values) {
        return getLocalizedString(translationKey, values);
    }

    /**
     * The key, or its override from GardafenSdk.stringOverrides, is used as the format string
     * itself with the configuration locale. For example, an override "%d items" with value 3 gives
     * "3 items". A format error is logged and the unformatted string is returned.
     */
    public String getLocalizedString(String translationKey, Object... values) {
        String override = GardafenSdk.stringOverrides.get(translationKey);
        if (override != null) {
            translationKey = override;
        }

        try {
            String result = String.format(GardafenSdk.appContext.getResources().getConfiguration().locale, translationKey, values);
            return result;
        } catch (Exception e) {
            TdLog.error(this, "getLocalizedString error: " + e.getMessage() + ", for string: " + translationKey);
            return translationKey;
        }
    }
    public void setLocation(Location location) {
        if (locationHelper == null)
            locationHelper = new GeofenceHandler();
        locationHelper.onLocationChanged(location);
    }

    /**
     * Fetches the last known location once and passes it to setLocation only if that task
     * succeeded. A NoSuchMethodError from the location client is ignored, and no request is made.
     */
    public void startLocationUpdates() {
        if (locationHelper == null)
            locationHelper = new GeofenceHandler();

            try {
                Task<Location> location = LocationProvider.getClient(GardafenSdk.appContext).getLastLocation();
                location.addOnCompleteListener(
                        task -> onLocationTask(location, task)
                );
            } catch (NoSuchMethodError ignored) {
            }
    }

    /**
     * location and task are the same Task object here, so either could be checked.
     */
    private void onLocationTask(Task<Location> location, Task<Location> task) {
        if (location.isSuccessful())
            setLocation(location.getResult());
    }

    /**
     * Registers the current Firebase token by a POST to "/push/register" with a "FirebaseToken"
     * parameter, on a new thread. It stops early, logging why, when there is no token or API
     * client, in SDK mode, or with no logged-in user.
     */
    public void registerDeviceInfoForPush() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        TdLog.info(this, "registerDeviceInfoForPush, is sdk: " + AppUtils.isSdk() + " ,has token: " + (token != null));
        if (token == null || GardafenSdk.apiClient == null || AppUtils.isSdk()) {
            TdLog.error(this, "registerDeviceInfoForPush, exiting");
            return;
        }
        if (GardafenSdk.currentUser == null) {
            TdLog.info(this, "registerDeviceInfoForPush, exiting: no logged in user");
            return;
        }
        ThreadHelper.Companion.newThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> registerParams = new HashMap<String, Object>();
                registerParams.put("FirebaseToken", token);
                // The call's first element is the success flag; the outcome is only logged, with
                // no retry.
                if ((Boolean) GardafenSdk.apiClient.makeApiCall(ApiClient.HttpMethod.POST, "/push/register", registerParams, false).first) {
                    TdLog.info(this, "registerDeviceInfoForPush: device successfully registered");
                } else {
                    TdLog.error(this, "registerDeviceInfoForPush: failed to register device");
                }
            }
        }, "registerDeviceInfoForPush").start();
    }

    /**
     * Sends a Piwik screen view carrying the full dimension set from
     * GardafenSdk.buildTrackingRequest.
     */
    public void trackScreen(String name) {
        GardafenSdk.trackScreenName(name);
    }
}
