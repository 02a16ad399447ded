/*
 * Runs network fetches for startup settings and screen payloads on its own looper thread and
 * reports progress as a StartupStatus to a single listener. The constructor starts the thread and
 * obtains a Handler. Each download method posts a Runnable to it, so requests run one at a time
 * off the caller's thread. downloadSettings writes colors, translations and preferences into
 * SDK-wide state before it sets RETRIEVED_SETTINGS and calls its callback. downloadInitialScreens
 * ends in READY or ERROR, while downloadLoggedInScreens leaves the status untouched. startupStatus
 * is written from both the caller's thread and the looper thread, so the listener can be called on
 * either.
 */
package app.attachment;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.gardafen.members.sdk.SdkHelperBase;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.SdkApplication;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.UserSession;

import app.thread.LooperThread;
import res.BoolRes;
import palette.PaletteManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundDownloader extends LooperThread {

    /**
     * Called on the downloader thread, and only after a successful request.
     */
    public interface ScreensCallback {
        void onScreensReceived(ApiResponse response);
    }

    /**
     * Called on the downloader thread with the raw settings object, after colors, translations and
     * preferences have been applied.
     */
    public interface SettingsCallback {
        void onSettingsReceived(JSONObject response);
    }

    /**
     * In this class, NOT_READY is the initial value, IN_PROGRESS is set when a settings request
     * starts, RETRIEVED_SETTINGS follows applied settings, READY follows delivered initial
     * screens, and NO_CONNECTION and ERROR end a failed attempt.
     */
    public enum StartupStatus {
        APP_STARTUP_STATUS_NOT_READY,
        APP_STARTUP_STATUS_IN_PROGRESS,
        APP_STARTUP_STATUS_RETRIEVED_SETTINGS,
        APP_STARTUP_STATUS_READY,
        APP_STARTUP_STATUS_NO_CONNECTION,
        APP_STARTUP_STATUS_ERROR;
    }

    public static boolean enabled;
    private Handler handler;
    /**
     * Stores the time of each successful screens retrieval and supplies the demo-mode flag.
     */
    PreferencesStore prefs = PreferencesStore.Companion.getInstance();
    private StartupStatus startupStatus = StartupStatus.APP_STARTUP_STATUS_NOT_READY;
    private StatusListener statusListener;

    private SdkApplication app;

    /**
     * downloadInitialScreens and downloadSettings return without doing anything when app is null.
     */
    public BackgroundDownloader(SdkApplication app) {
        super("background_downloader", 1);
        this.app = app;

        // start and create a handler
        this.start();
        // Called right after start() so that the handler usually exists before the first download.
        // If the looper is not available yet, each download method retries through getHandler.
        getHandler();
    }

    /**
     * Creates the handler lazily and caches it. It returns null while getLooper() gives null, and
     * callers treat null as "skip this request".
     */
    private Handler getHandler() {

        if (this.handler != null) {
            return handler;
        }

        Looper looper = this.getLooper();
        if (looper != null) {

            this.handler = new Handler(looper);
            return handler;
        }

        return null;
    }

    /**
     * Writes into GardafenSdk's static color fields. Only keys that are present and parse
     * successfully change a color; the others keep their previous values.
     */
    private void applyColorSettings(JSONObject settings) {
        JSONObject colors = settings.optJSONObject("colors");
        TdLog.info(this, "retrieved settings colors: " + colors);

        if (colors == null) {
            return;
        }

        // apply the colors, -2 marks a missing or invalid value
        int errorTextColor = ColorUtils.parseColor(colors.optString("error_text_color"), -2);
        if (errorTextColor != -2) {
            GardafenSdk.errorTextColor = errorTextColor;
        }
        int errorColor = ColorUtils.parseColor(colors.optString("error_color"), -2);
        if (errorColor != -2) {
            GardafenSdk.errorColor = errorColor;
        }
        int secondaryColor = ColorUtils.parseColor(colors.optString("secondary_color"), -2);
        if (secondaryColor != -2) {
            GardafenSdk.secondaryColor = secondaryColor;
        }
        int tertiaryColor = ColorUtils.parseColor(colors.optString("tertiary_color"), -2);
        if (tertiaryColor != -2) {
            GardafenSdk.tertiaryColor = tertiaryColor;
        }
        int primaryColor = ColorUtils.parseColor(colors.optString("primary_color"), -2);
        if (primaryColor != -2) {
            GardafenSdk.primaryColor = primaryColor;
        }
    }

    /**
     * optJSONArray yields null when the key is absent, and that null is passed to the tracker as
     * is. When the palette manager is not initialized, this method does not hand it these
     * settings.
     */
    private void applyPreferences(JSONObject settings) {
        // the geofence campaigns come with the settings
        GardafenSdk.tracker.saveCampaigns(settings.optJSONArray("geofence_campaigns"));
        // hand the settings to the palette manager once it is ready
        if (PaletteManager.isInitialized()) {
            PaletteManager.INSTANCE.loadSettings(settings);
        }
    }

    /**
     * A parse error is logged and swallowed, so the preferences still get applied and the status
     * still moves to RETRIEVED_SETTINGS.
     */
    private void applyTranslations(JSONObject settings) {
        JSONObject translations = settings.optJSONObject("translations");
        if (translations == null) {
            return;
        }

        try {
            TranslationLoader.applyTranslations(translations);
        } catch (JSONException e) {
            TdLog.info(this, "error parsing translations: " + e.getMessage());
        }
    }

    /**
     * Runs on whichever thread changed the status: the caller's thread for NO_CONNECTION, and the
     * downloader thread for changes made inside posted runnables.
     */
    private void notifyStatusChanged() {
        if (statusListener != null) {
            statusListener.onStatusChanged(startupStatus);
        }
    }

    /** Retrieves the initial screens and delivers them to the listener */
    public void downloadInitialScreens(MainActivity activity, ScreensCallback callback) {

        // Without a handler or an application there is neither a status change nor a callback, so
        // a caller waiting on either gets nothing.
        Handler handler = getHandler();
        if (handler == null || app == null) {
            return;
        }

        // Connectivity is checked on the caller's thread before posting, so NO_CONNECTION is
        // reported synchronously and no request is queued.
        if (!AppUtils.isNetworkAvailable(app)) {
            startupStatus = StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            notifyStatusChanged();
            return;
        }

        handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        // The activity is captured and its biometric helper is read later, on the
                        // downloader thread.
                        HashMap<String, Object> body = new HashMap<>();

                        // append supported biometrics
                        body.put("supported_biometrics", activity.biometricHelper.getSupportedBiometrics());

                        Pair res =
                                GardafenSdk.apiClient.makeApiCall(
                                        ApiClient.HttpMethod.POST, "screens/background_download", body, false);
                        // The first element of the pair is the success flag and the second is the
                        // JSON body.
                        if ((Boolean) res.first) {
                            // successfully retrieved screens
                            prefs.setLastScreensRetrieval(System.currentTimeMillis());
                            ApiResponse apiResponse =
                                    new ApiResponse(app, (JSONObject) res.second);
                            // The callback runs before the status becomes READY, so a listener
                            // reacting to READY finds the screens already delivered.
                            callback.onScreensReceived(apiResponse);

                            startupStatus = StartupStatus.APP_STARTUP_STATUS_READY;
                            notifyStatusChanged();

                            TdLog.info(this, " successfully received initial screens");

                        } else {
                            startupStatus = StartupStatus.APP_STARTUP_STATUS_ERROR;
                            notifyStatusChanged();

                            TdLog.error(this, " error retrieving initial screens");
                        }
                    }
                });
    }

    /** retrieve logged in screens and deliver them to the listener */
    public void downloadLoggedInScreens(ScreensCallback callback) {

        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        handler.post(
                new Runnable() {

                    @Override
                    public void run() {

                        UserSession currentUser = GardafenSdk.currentUser;

                        // With no signed-in user the request is dropped silently: no callback, log
                        // or status change.
                        if (currentUser == null) {
                            return;
                        }

                        String memberID = currentUser.getMemberID();
                        // A missing member id is reported to analytics, when available, instead of
                        // sending a request the server could not attribute.
                        if (memberID == null || memberID.isEmpty()) {
                            SdkHelperBase analytics = GardafenSdk.analytics;
                            if (analytics != null) {
                                analytics.onUserAction(
                                        EventCategory.NETWORK,
                                        "logged-in background download: no member_id");
                            }
                            return;
                        }

                        HashMap<String, Object> body = new HashMap<>();
                        // The demo flag is sent only when the app resource does not disable demo
                        // mode and the stored preference enables it.
                        if (!app.getResources().getBoolean(BoolRes.demoModeDisabled)
                                && prefs.isDemoModeEnabled()) {
                            body.put("demo_mode_enabled", "1");
                        }

                        body.put("logged_in_member_id", memberID);
                        Pair res =
                                GardafenSdk.apiClient.makeApiCall(
                                        ApiClient.HttpMethod.POST, "screens/logged_in_background_download", body, false);
                        if ((Boolean) res.first) {
                            prefs.setLastScreensLoggedInRetrieval(System.currentTimeMillis());
                            ApiResponse apiResponse =
                                    new ApiResponse(app, (JSONObject) res.second);
                            callback.onScreensReceived(apiResponse);

                            TdLog.info(this, " successfully received initial logged in screens");

                        } else {
                            TdLog.error(this, "Failed to get logged in screens");
                        }
                    }
                });
    }

    /**
     * The callback may be null; the settings are still applied and the status is still reported.
     */
    public void downloadSettings(SettingsCallback callback) {
        Handler handler = getHandler();
        if (handler == null || app == null) {
            return;
        }

        if (!AppUtils.isNetworkAvailable(app)) {
            startupStatus = StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            notifyStatusChanged();
            return;
        }

        handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        // Set inside the runnable, so IN_PROGRESS is reported from the downloader
                        // thread when the request actually begins, not when it is queued.
                        startupStatus = StartupStatus.APP_STARTUP_STATUS_IN_PROGRESS;
                        notifyStatusChanged();

                        // retrieve settings.
                        Pair res =
                                GardafenSdk.apiClient.makeApiCall(ApiClient.HttpMethod.POST, "settings", null, false);
                        // A successful call whose body is not a JSONObject is treated as an error.
                        if ((Boolean) res.first && res.second instanceof JSONObject) {

                            TdLog.info(this, "successfully retrieved settings");
                            JSONObject settings = (JSONObject) res.second;

                            // apply colors, translations and preferences
                            applyColorSettings(settings);
                            applyTranslations(settings);
                            applyPreferences(settings);

                            startupStatus = StartupStatus.APP_STARTUP_STATUS_RETRIEVED_SETTINGS;
                            notifyStatusChanged();

                            if (callback != null) {
                                callback.onSettingsReceived(settings);
                            }

                        } else {

                            startupStatus = StartupStatus.APP_STARTUP_STATUS_ERROR;
                            notifyStatusChanged();

                            TdLog.error(this, "error retrieving settings");
                        }
                    }
                });
    }


    /**
     * Notifies the listener even when the new status equals the current one.
     */
    public void setStartupStatus(StartupStatus startupStatus) {
        this.startupStatus = startupStatus;
        notifyStatusChanged();
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }
}
