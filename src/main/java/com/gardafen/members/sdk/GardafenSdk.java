/*
 * Keeps process-wide SDK state in public static fields (context, logged-in user, API client,
 * analytics helper, fonts, colors) and sends Piwik tracking. trackEvent and trackScreenName build
 * a request through buildTrackingRequest, which adds platform, feature, package, custom and user
 * tracking dimensions, and send it with one lazily built PiwikTracker. trackAction and trackScreen
 * instead read a "piwikEvent" object from server JSON and send it with dimensions collected in
 * eventDimensions; these stay between events until an event asks to clear them. appContext has to
 * be set before font loading or buildTrackingRequest, since both read it without checking.
 */
package com.gardafen.members.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.UserData;
import com.gardafen.members.sdk.data.UserSession;

import app.attachment.AppUtils;
import app.attachment.BackgroundDownloader;
import app.attachment.CalendarEventStatus;
import app.attachment.FormFieldView;
import app.attachment.LocationPermissionHelper;
import common.PiwikEvent;
import common.ScreenKey;
import app.attachment.TdLog;

import piwik.PiwikTracker;
import piwik.PiwikTrackerImpl;
import piwik.PiwikUtils;

import app.screen.BaseScreen;

import res.BiometricsHelper;
import res.DimenRes;
import res.IntegerRes;

import tracking.TrackingRequest;

import voice.VoiceAssistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds shared SDK state and sends analytics tracking events.
 */
public final class GardafenSdk {

    public int instanceId;
    // singleton instance of this class
    private static GardafenSdk instance;
    // client object used for making network calls
    public static ApiClient apiClient;
    static ApiResponse appSettings;
    // handler for any analytics calls
    public static SdkHelperBase analytics;
    public static boolean isRooted;

    public static float scaleFactor = -1;

    public static Typeface effraLight;
    public static Typeface effraLightItalic;
    public static Typeface effra;
    public static Typeface effraItalic;
    public static Typeface effraMedium;
    public static Typeface effraMediumItalic;
    public static Typeface effraBold;
    public static Typeface effraBoldItalic;

    public static boolean isInitialized;
    public static boolean isStarted;
    public static boolean isReady;
    // reference to the application context
    public static Context appContext;
    // reference to the current logged in user or null
    public static UserSession currentUser;
    public static UserData userData;
    // reference to the biometrics helper
    public static BiometricsHelper tracker;
    // font size user settings
    public static float currentFontSize, defaultFontSize;
    public static boolean isTrackingEnabled = true;
    // automation mode: views carry "_Type_name" content descriptions for UI test tools
    public static boolean isInForeground;
    // turns off the SDK's own accessibility handling
    public static boolean disabled;
    // request token handed to ApiClient.getInstance
    public static String currentScreen;
    // the same helper as analytics, used for localized strings
    public static SdkHelperBase activityHelper;
    public static final com.gardafen.members.sdk.Localizer Localizer = com.gardafen.members.sdk.Localizer.INSTANCE;
    public static final com.gardafen.members.sdk.Localizer localizer = Localizer;
    // colors from the server settings (BackgroundDownloader.applyColorSettings)
    public static int primaryColor, secondaryColor, tertiaryColor, errorColor, errorTextColor;


    public static HashMap<String, String> stringOverrides = new HashMap<>();
    public static boolean isRegistered;
    public static String pendingAction;
    public static int activeTab = -1;
    public static BackgroundDownloader activeFragment;

    public static View currentView;
    public static Integer iconId, textId, styleId, colorId, fontSizeId;
    static int requestCount;
    static Integer selectedItemId;


    /**
     * Each construction replaces the stored instance, so a direct new GardafenSdk() becomes what
     * getInstance returns from then on.
     */
    public GardafenSdk() {
        GardafenSdk.instance = this;
    }

    /**
     * Return singleton instance of this object, creating it if it doesn't exist.
     */
    public static GardafenSdk getInstance() {
        if (GardafenSdk.instance == null)
            GardafenSdk.instance = new GardafenSdk();
        return instance;
    }
    // Status bar height in pixels
    private static int statusBarHeight;

    public static int getStatusBarHeight() {
        // Zero means not yet loaded. While no MainActivity is active, loadStatusBarHeight leaves
        // it at zero, so every call tries again and returns 0 until an activity exists.
        if (statusBarHeight == 0) {
            loadStatusBarHeight();
        }
        return statusBarHeight;
    }

    public static boolean isVoiceAssistantEnabled() {
        // Reports false before appContext is set instead of asking VoiceAssistant.
        if (GardafenSdk.appContext == null) return false;
        return VoiceAssistant.isEnabled(
                GardafenSdk.appContext
        );
    }

    /**
     * Returns the enabled features as a sorted, comma-separated list. For example, with geofencing
     * on and allowed, biometrics enabled, font sizes 20 over 16 (factor 1.25) and nothing else on,
     * the result is "fingerprint, font_size_1.25, geofencing".
     */
    public static String getTrackingDimensions() {
        ArrayList<String> dims = new ArrayList<>();
        PreferencesStore preferences = PreferencesStore.Companion.getInstance();
        boolean geofencingEnabled = preferences.isMonitoringLocationEnabled();
        boolean geofencingAvailable = preferences.isLocationAllowed();
        if (geofencingEnabled && geofencingAvailable) {
            dims.add("geofencing");
        }
        if (GardafenSdk.currentUser != null && GardafenSdk.currentUser.hasBiometricsEnabled()) {
            dims.add("fingerprint");
        }

        if (LocationPermissionHelper.hasLocationPermission(appContext)){
            dims.add("location");
        }

        if (isRooted) {
            dims.add("root"); // Add root dimension if device is rooted
        }

        if (GardafenSdk.isVoiceAssistantEnabled()) {
            dims.add("voice_assistant");
        }

        // Calculate font size factor and add corresponding string dimension
        float fontSizeFactor = GardafenSdk.currentFontSize/ GardafenSdk.defaultFontSize;
        // String.format uses the default locale's number format with two decimals. With both font
        // sizes unset at 0, the factor is 0/0, giving "font_size_NaN".
        String fontSizeDimension = "font_size_" + String.format("%.2f", fontSizeFactor);
        dims.add(fontSizeDimension);

        // Sorting makes the string depend only on which features are on, not on the order of the
        // checks above.
        Collections.sort(dims);
        return dims
                .toString()
                .replace("[", "")
                .replace("]", "");
    }

    /**
     * Null when the tracker cannot be built.
     */
    public static String getTrackerUserId() {
        final PiwikTracker tracker = getPiwikTracker();
        return tracker != null ? tracker.getUserId() : null;
    }

    /**
     * Builds the tracker once and caches it in piwikTracker; synchronized so that concurrent first
     * calls cannot build two. The URL gets exactly one slash before "piwik/piwik.php", so
     * ".../api" and ".../api/" both give ".../api/piwik/piwik.php". Any failure, such as a null
     * ApiClient.baseUrl, is logged and null is returned. Since nothing is cached in that case, the
     * next call tries again.
     */
    private static synchronized PiwikTracker getPiwikTracker() {
        if (GardafenSdk.piwikTracker != null) return GardafenSdk.piwikTracker;
        try {
            String baseUrl = ApiClient.baseUrl;
            baseUrl = (!baseUrl.endsWith("/")) ? (baseUrl + "/") : baseUrl;
            baseUrl += "piwik/piwik.php";
            int siteId = appContext.getResources().getInteger(IntegerRes.piwikSiteId);
            TdLog.info(GardafenSdk.class, "setting piwik , url:" + baseUrl + " ,siteId: " + siteId);
            GardafenSdk.piwikTracker = new PiwikTrackerImpl(baseUrl, siteId, "Android Tracker")
                    .build(PiwikUtils.getInstance(appContext));
            return GardafenSdk.piwikTracker;
        } catch (Exception e) {
            TdLog.error(GardafenSdk.class, "Piwik url is malformed: " + e);
        }
        return null;
    }

    /**
     * Does nothing when el is null or has no "piwikEvent" object. views maps form field names to
     * the views whose current values can fill dimensions.
     */
    private static void trackPiwikEvent(JSONObject el, final String trigger, String triggerData, HashMap<String, View> views) {
        if (el == null) return;

        final JSONObject piwikEvent = el.optJSONObject("piwikEvent");
        if (piwikEvent == null) return;
        final PiwikEvent event = PiwikEvent.Companion.fromJson(piwikEvent);
        TdLog.info(GardafenSdk.class, trigger + ": " + triggerData + ", event: " + String.valueOf(event));


        // This request starts from TrackingRequest.track() rather than buildTrackingRequest, so it
        // carries only eventDimensions, not the platform, feature, package or custom dimensions.
        final TrackingRequest req = TrackingRequest.track();
        final PiwikTracker tracker = getPiwikTracker();
        if (tracker == null) return;

        for (PiwikEvent.Dimension d : event.getDimensions()) {
            // a fixed value takes precedence over a form field's value
            if (!d.getValue().isEmpty()) {
                eventDimensions.put(d.getId(), d.getValue());
                TdLog.info(GardafenSdk.class, "piwik event. Setting event value dimension id: " + d.getId() + ", value: " + d.getValue());
            } else if (!d.getFieldName().isEmpty()) {
                View v = views.get(d.getFieldName());
                if (v instanceof FormFieldView) {
                    Object value = ((FormFieldView) v).getFieldValue();
                    if (value != null) {
                        eventDimensions.put(d.getId(), value.toString());
                        TdLog.info(GardafenSdk.class, "piwik event. Setting event fieldValue dimension id: " + d.getId() + ", value: " + value.toString());
                    }
                }
            }
        }

        // All stored dimensions are sent, including ones set by earlier events that did not clear
        // them.
        for(int key : eventDimensions.keySet()) {
            req.dimension(key, eventDimensions.get(key));
        }

        req.event(event.getCategory(), event.getAction()).name(event.getLabel()).with(tracker);
        // Clearing after sending keeps the dimensions on this event; without the flag they carry
        // into the next piwikEvent.
        if (event.shouldClearDimensions()) eventDimensions.clear();
    }

    /**
     * Shared across all piwikEvent calls; each id holds one value, and a later event overwrites
     * it.
     */
    private static final Map<Integer, String> eventDimensions = new HashMap<>();

    /**
     * Always returns true, whether or not a height was read.
     */
    public static boolean loadStatusBarHeight() {
        final Activity activity = MainActivity.activeInstance;
        if (activity != null)
            statusBarHeight = activity.getResources().getDimensionPixelSize(DimenRes.statusBarHeight);
        return true;
    }

    /**
     * Values set here stay for the life of the process and go on every request built by
     * buildTrackingRequest. A second call with the same index replaces the value.
     */
    private static final Map<Integer, String> customDimensions = new HashMap<>();

    public static void setCustomDimension(int idx, String val) {
        customDimensions.put(idx, val);
    }

    /**
     * Reads the user's trackingData JSON string and adds each key that
     * AppUtils.parseDimensionIndex turns into an index other than -1, using the value's string
     * form. Bad JSON or any other exception is swallowed, keeping dimensions already added and
     * dropping the rest.
     */
    private static void applyTrackingData(TrackingRequest req) {
        if (GardafenSdk.currentUser == null || GardafenSdk.currentUser.trackingData == null) {
            return;
        }
        try {
            JSONObject trackingData = new JSONObject(GardafenSdk.currentUser.trackingData);
            Iterator<String> it = trackingData.keys();
            while(it.hasNext()) {
                String k = it.next();
                int index = AppUtils.parseDimensionIndex(k);
                Object value = trackingData.opt(k);
                if (index != -1 && value != null) {
                    req.dimension(index, value.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    public static PiwikTracker piwikTracker;
    public static long startTime = -1;
    /**
     * Dimensions are added in this order: 2 is the platform, 3 the feature list and 4 the package
     * name, followed by the custom dimensions and then the user's tracking data.
     */
    private static TrackingRequest buildTrackingRequest() {
        TrackingRequest req = TrackingRequest
                .track()
                .dimension(2, "android")
                .dimension(3, getTrackingDimensions())
                .dimension(4, appContext.getPackageName());
        for (int key : customDimensions.keySet()) {
            req.dimension(key, customDimensions.get(key));
        }
        applyTrackingData(req);
        return req;
    }

    public static void dispatchTracking() {
        // Nothing happens when the tracker cannot be built.
        final PiwikTracker tracker = getPiwikTracker();
        if (tracker != null) {
            tracker.dispatch();
        }
    }

    /**
     * SdkHelperBase.trackAnalyticsEvent passes (action, category, label), so the Piwik event gets
     * category triggerTag, action data and name triggerData. For example, trackLogin sends
     * category "login", action "Login" and an empty name.
     */
    static void trackEvent(String data, final String triggerTag, String triggerData) {
        GardafenSdk.tracker.update();
        final PiwikTracker tracker = getPiwikTracker();
        if (tracker == null) return;
        buildTrackingRequest()
                .event(triggerTag, data)
                .name(triggerData)
                .with(tracker);
    }

    /**
     * Looks up el.data.actionTracking, then the entry named by the trigger's key, and sends it
     * with the screen's field views for field-based dimensions. Missing data at any level sends
     * nothing.
     */
    public static void trackAction(FieldAction el, final CalendarEventStatus trigger, BaseScreen screen) {
        if (el.data == null) return;
        final JSONObject tag = el.data.optJSONObject("actionTracking");
        if (tag == null) return;
        trackPiwikEvent(
                tag.optJSONObject(trigger.getKey()),
                "actionTrigger",
                String.valueOf(trigger),
                screen.fieldViews
        );
    }

    /**
     * Same as trackAction, but reads the screen's "screenTracking" data, which must be a JSON
     * object, and picks the entry for the screen key.
     */
    public static void trackScreen(Screen screen, ScreenKey key, BaseScreen activity) {
        Object tag = AppUtils.getDataValue(screen, "screenTracking");
        if (!(tag instanceof JSONObject)) return;
        trackPiwikEvent(
                ((JSONObject) tag).optJSONObject(key.getKey()),
                "screenTrigger",
                String.valueOf(key),
                activity.fieldViews
        );
    }

    /**
     * Sends a screen view named data with the full set of dimensions from buildTrackingRequest.
     */
    static void trackScreenName(String data) {
        GardafenSdk.tracker.update();
        final PiwikTracker tracker = getPiwikTracker();
        if (tracker == null) return;
        buildTrackingRequest()
                .screen(data)
                .with(tracker);
    }

    public static String localize(String text, Object... values) {
        // Without an analytics helper, the text comes back as given, with values left unformatted.
        return analytics != null ? analytics.getLocalizedString(text, values) : text;
    }

    /**
     * True while a screen reader (touch exploration) is on.
     */
    public static boolean isScreenReaderActive() {
        if (appContext == null) return false;
        android.view.accessibility.AccessibilityManager manager =
                (android.view.accessibility.AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Requires both accessibility and touch exploration to be on; returns false before
        // appContext is set.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Return application context.
     */
    public static Context getContext() {
        return GardafenSdk.appContext;
    }

    /**
     * Loads each face only while its field is null, so repeated calls reuse the loaded typefaces;
     * appContext must be set first.
     */
    public static void loadTypefaces() {
        if (GardafenSdk.effraLight == null)
            GardafenSdk.effraLight = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
        if (GardafenSdk.effraLightItalic == null)
            GardafenSdk.effraLightItalic = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
        if (GardafenSdk.effra == null)
            GardafenSdk.effra = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
        if (GardafenSdk.effraItalic == null)
            GardafenSdk.effraItalic = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
        if (GardafenSdk.effraMedium == null)
            GardafenSdk.effraMedium = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
        if (GardafenSdk.effraMediumItalic == null)
            GardafenSdk.effraMediumItalic = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
        if (GardafenSdk.effraBold == null)
            GardafenSdk.effraBold = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
        if (GardafenSdk.effraBoldItalic == null)
            GardafenSdk.effraBoldItalic = Typeface.createFromAsset(GardafenSdk.appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
    }


}
