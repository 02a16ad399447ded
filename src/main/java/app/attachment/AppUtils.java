/*
 * Collects static helpers used across the screens and field views. Nothing here keeps state except
 * the public run-mode flags, which a host sets before start-up and the getters read on each call.
 * JSON lookups search a screen's or field's data map at the top level first and then in its nested
 * data object, and many differently named methods forward to the same lookup. The number and date
 * parsers return a fallback value (-1, 0, null or the original text) instead of throwing, so
 * callers must test for it. The rest wraps platform services: keyboard, permissions, device
 * features, files, notifications, resources and styled text.
 */
package app.attachment;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.screens.ScreenActions;

/**
 * Static helpers shared by the screens and field views: lookups in the server JSON of screens and
 * fields, parsing and formatting of numbers and dates, keyboard, permission, device and service
 * checks, resource lookups by name, text styling and the app's run modes.
 */
public final class AppUtils {

    private AppUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Run modes. The members app runs standalone: not embedded in a host app, not as an SDK,
    // not in the video-only flavour. A host that embeds it sets these before start-up.
    // ---------------------------------------------------------------------------------------

    /** The app is shown inside a host app's screen instead of as its own app. */
    public static boolean embeddedMode = false;
    /** The app runs as an SDK inside a host app (the host registers for push itself). */
    public static boolean sdkMode = false;
    /** Only the video visit flow is offered. */
    public static boolean videoOnlyMode = false;
    /** The host shows the app in tabs (one waiting room per tab). */
    public static boolean tabsEnabled = false;
    /** Geofence campaigns and records are kept in SharedPreferences instead of the database. */
    public static boolean preferenceStorage = false;
    /** Geofence events are handed to the host app instead of shown as notifications here. */
    public static boolean geofenceEventDelegated = false;
    /** The pharmacy map may be shown. */
    public static boolean mapsEnabled = true;
    /** Plain text fields may be shown. */
    public static boolean textFieldSupported = true;
    /** Server-driven refresh keeps the navigator disabled after a response. */
    public static boolean serverDrivenRefresh = false;
    /** Screens may be localized (date patterns follow the language). */
    public static boolean localizationEnabled = true;
    /** Lists call a primary doctor "Primary Care Provider" instead of "Physician". */
    public static boolean providerLabel = false;
    /** The purple accent replaces the default one on "add" rows. */
    public static boolean purpleAccent = false;
    /** Support mode: layouts meant for non-touch devices are allowed on touch devices too. */
    public static boolean supportMode = false;

    /** Intent extra that marks the activity started for the video-only flow. */
    public static final String EXTRA_VIDEO_ONLY = "video_only";

    /**
     * Every getPreferences call opens this one private file, so all callers share the same stored
     * values.
     */
    private static final String PREFERENCES_NAME = "gardafen_sdk_prefs";
    private static final float LETTER_SPACING = 0.01f;

    /**
     * These getters read the public flags on each call and cache nothing, so a flag changed later
     * applies from the next read.
     */
    public static boolean isEmbeddedMode() {
        return embeddedMode;
    }

    public static boolean isSdk() {
        return sdkMode;
    }

    public static boolean isVideoOnlyMode() {
        return videoOnlyMode;
    }

    /** Whether the activity was started for the video-only flow (and so can be finished). */
    public static boolean isVideoOnlyActivity(final Activity activity) {
        // False when there is no activity, no intent or no such extra; only an explicit true extra
        // counts.
        return activity != null && activity.getIntent() != null
                && activity.getIntent().getBooleanExtra(EXTRA_VIDEO_ONLY, false);
    }

    public static boolean usesTabs() {
        return tabsEnabled;
    }

    public static boolean usesPreferenceStorage() {
        return preferenceStorage;
    }

    public static boolean isGeofenceEventDelegated() {
        return geofenceEventDelegated;
    }

    public static boolean isMapsEnabled() {
        return mapsEnabled;
    }

    public static boolean supportsTextField() {
        return textFieldSupported;
    }

    public static boolean sdrEnabled() {
        return serverDrivenRefresh;
    }

    public static boolean isLocalizationEnabled(final Context context) {
        // A null context gives false even while the flag is on.
        return localizationEnabled && context != null;
    }

    public static boolean usesProviderLabel(final Context context) {
        return providerLabel;
    }

    public static boolean usePurpleAccent(final Context context) {
        return purpleAccent;
    }

    /** A debuggable build (the app's debuggable flag). */
    public static boolean isDebugBuild() {
        // Before the app context is set this reports false, so isBuildInfoHidden then hides the
        // build info.
        final Context context = GardafenSdk.appContext;
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Release builds hide the build id and server from the about line. */
    public static boolean isBuildInfoHidden() {
        return !isDebugBuild();
    }

    public static boolean isDemoModeHidden(final Context context) {
        // Read from a boolean resource, so it can differ by resource qualifier; the context must
        // not be null.
        return context.getResources().getBoolean(res.BoolRes.hideDemoMode);
    }

    /** A large screen: smallest width of 600dp or more. */
    public static boolean tabletMode() {
        // False before the app context is set. Example: a phone whose smallest width is 411dp is
        // not in tablet mode; 600dp and above is.
        final Context context = GardafenSdk.appContext;
        return context != null
                && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** In support mode, or on a device that has no touch screen. */
    public static boolean supportpModeOrNotTouchscreen(final Context context) {
        // The flag wins without looking at the device; otherwise only a configuration with no
        // touch screen qualifies.
        return supportMode
                || context.getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
    }

    /** Not a TV-style device (those take no typed text fields). */
    public static boolean isDeviceSupported(final Context context) {
        // A device that reports the leanback feature is treated as unsupported.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // ---------------------------------------------------------------------------------------
    // Session
    // ---------------------------------------------------------------------------------------

    /** SdkHelperBase's answer (GardafenSdk.analytics), whose session check the program's callers mean. */
    public static boolean isSessionActive() {
        // False while the analytics object is not set, without asking anything else.
        return GardafenSdk.analytics != null && GardafenSdk.analytics.isSessionActive();
    }

    public static boolean isSignedOut(final Context context) {
        // Signed out means that no current user is set on the SDK.
        return GardafenSdk.currentUser == null;
    }

    /** The session was opened through single sign-on (the client holds SSO authentication). */
    public static boolean isSsoSession() {
        // Needs both an API client and its SSO authentication object.
        return GardafenSdk.apiClient != null && GardafenSdk.apiClient.authSso != null;
    }

    public static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The "Mobile-APP-Request" header: package, version and platform of this app. */
    public static String getRequestHeader(final Context context) {
        // The result has the form "package/versionName (Android release; API level)"; the version
        // part is empty when the package lookup fails or there is no version name.
        String version = "";
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE
                + "; API " + Build.VERSION.SDK_INT + ")";
    }

    // ---------------------------------------------------------------------------------------
    // Screen and field JSON. A screen's or field's "data" map holds top-level keys and a
    // "screen_data" / "field_data" JSONObject; a key is looked up at the top level first.
    // ---------------------------------------------------------------------------------------

    private static Object lookup(final Map<String, ?> data, final String nestedKey, final String key) {
        // A null data map or key gives null, so callers may pass either without checking.
        if (data == null || key == null) {
            return null;
        }
        // A top-level key wins only when its value is not null; a null top-level value falls
        // through to the nested object.
        if (data.containsKey(key) && data.get(key) != null) {
            return data.get(key);
        }
        final Object nested = data.get(nestedKey);
        // The nested object may be JSON or an already converted Map; the JSON null marker is
        // returned as null.
        if (nested instanceof JSONObject) {
            final Object value = ((JSONObject) nested).opt(key);
            return value == JSONObject.NULL ? null : value;
        }
        if (nested instanceof Map) {
            return ((Map<?, ?>) nested).get(key);
        }
        // Any other nested type, or no nested object at all, gives null.
        return null;
    }

    /** A value of the screen's data: a top-level key, else a key of its "screen_data". */
    public static Object getScreenValue(final Screen screen, final String key) {
        // Example: with a top-level title of null and a nested screen_data holding title "Intro",
        // the result for "title" is "Intro".
        return screen == null ? null : lookup(screen.data, "screen_data", key);
    }

    /**
     * Same lookup as getScreenValue, as are the other Screen overloads below.
     */
    public static Object getDataValue(final Screen screen, final String key) {
        return getScreenValue(screen, key);
    }

    public static Object screenValue(final Screen screen, final String key) {
        return getScreenValue(screen, key);
    }

    public static Object getScreenProperty(final Screen screen, final String key) {
        return getScreenValue(screen, key);
    }

    public static Object valueForKey(final Screen screen, final String key) {
        return getScreenValue(screen, key);
    }

    public static Object getParam(final Screen screen, final String key) {
        return getScreenValue(screen, key);
    }

    public static Object findValue(final Screen screen, final String key) {
        return getScreenValue(screen, key);
    }

    /** A value of the field's data: a top-level key, else a key of its "field_data". */
    public static Object getFieldData(final FormField field, final String key) {
        // Same rules as getScreenValue, but the nested object is under "field_data".
        return field == null ? null : lookup(field.data, "field_data", key);
    }

    /**
     * Every FormField overload below returns exactly what getFieldData returns.
     */
    public static Object getFieldValue(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    public static Object fieldParam(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    public static Object fieldData(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    public static Object findFieldValue(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    public static Object getFieldProperty(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    public static Object getFieldDataValue(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    public static Object getOption(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    public static Object findValue(final FormField field, final String key) {
        return getFieldData(field, key);
    }

    /** A value of a property container: a Map or a JSONObject. */
    public static Object getValue(final Object properties, final String key) {
        // Reads a value whether or not the container was converted to a Map; any other type, null
        // included, gives null.
        if (properties instanceof Map) {
            return ((Map<?, ?>) properties).get(key);
        }
        if (properties instanceof JSONObject) {
            final Object value = ((JSONObject) properties).opt(key);
            return value == JSONObject.NULL ? null : value;
        }
        return null;
    }

    /**
     * The field just above this one on its screen and that field's view; both null when the
     * field is the first or has no screen.
     */
    public static Pair<FormField, View> findPreviousField(final FormField field) {
        // Both parts are null when the field, its screen or the screen's field list is missing.
        if (field == null || field.screen == null || field.screen.fields == null) {
            return new Pair<>(null, null);
        }
        final List<FormField> fields = field.screen.fields;
        // indexOf compares with equals; a field not in the list gives -1 and is handled like the
        // first field.
        final int index = fields.indexOf(field);
        if (index <= 0) {
            return new Pair<>(null, null);
        }
        final FormField previous = fields.get(index - 1);
        return new Pair<>(previous, previous.view);
    }

    /** A field title for messages: trimmed, without a trailing required marker or colon. */
    public static String formatTitle(final String title) {
        if (title == null) {
            return "";
        }
        // Example: " Name *: " trims to "Name *:", loses ":", trims to "Name *", loses "*" and
        // ends as "Name"; the loop repeats until neither mark ends the text.
        String result = title.trim();
        while (result.endsWith("*") || result.endsWith(":")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    public static String formatFieldTitle(final String title) {
        return formatTitle(title);
    }

    // ---------------------------------------------------------------------------------------
    // Request parameters: phone numbers under a prefix are split into area code and number.
    // ---------------------------------------------------------------------------------------

    private static void splitPhone(final Map<String, Object> params, final String prefix, final int minDigits) {
        // A null prefix means the plain keys "phone_number" and "area_code"; only a String value
        // is changed.
        final String base = prefix == null ? "" : prefix;
        final Object phoneObj = params.get(base + "phone_number");
        if (!(phoneObj instanceof String)) {
            return;
        }
        // Punctuation and spaces are removed first, so "(555) 123-4567" is handled as ten digits.
        final String digits = stripNonDigits((String) phoneObj);
        // With minDigits 4, "5551234567" becomes area_code "555" and phone_number "1234567"; the
        // first three digits always become the area code.
        if (digits.length() >= minDigits) {
            params.put(base + "area_code", digits.substring(0, 3));
            params.put(base + "phone_number", digits.substring(3));
        } else {
            // A shorter number is written back as digits only, and no area_code is added.
            params.put(base + "phone_number", digits);
        }
    }

    /** Splits "prefix.phone_number" into area_code (first three digits) and phone_number. */
    public static ApiRequest cleanFields(final ApiRequest request, final String prefix) {
        if (request != null && request.params != null) {
            // With the fixed minimum of four, even the seven digits "5551234" are split into "555"
            // and "1234".
            splitPhone(request.params, prefix, 4);
        }
        return request;
    }

    public static ApiRequest withParam(final ApiRequest request, final String prefix) {
        return cleanFields(request, prefix);
    }

    /**
     * Like {@link #cleanFields}; with fullNumberOnly the split happens only for a full number
     * (ten digits or more).
     */
    public static ApiRequest applyDefaults(final ApiRequest request, final String prefix, final boolean fullNumberOnly) {
        if (request != null && request.params != null) {
            // With fullNumberOnly, a seven-digit number stays whole; only ten or more digits are
            // split.
            splitPhone(request.params, prefix, fullNumberOnly ? 10 : 4);
        }
        return request;
    }

    public static String stripNonDigits(final String text) {
        if (text == null) {
            return "";
        }
        final StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Only ASCII digits are kept; digits of other scripts are dropped like letters.
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Numbers
    // ---------------------------------------------------------------------------------------

    /** The integer in the text, or -1 when there is none. */
    public static int parseInt(final String text) {
        // -1 covers null, unreadable text and values beyond the int range; surrounding spaces are
        // trimmed, but "2.5" counts as unreadable.
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int parseId(final String text) {
        return parseInt(text);
    }

    public static int parseIntOrZero(final String text) {
        final int value = parseInt(text);
        // A failure is told apart from a real -1 by the text: "abc" and null give 0, while " -1 "
        // stays -1.
        return value == -1 && (text == null || !text.trim().equals("-1")) ? 0 : value;
    }

    /** A number or numeric text as an int; 0 when it is neither. */
    public static int toInt(final Object value) {
        if (value instanceof Number) {
            // intValue truncates, so 3.9 gives 3.
            return ((Number) value).intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            // Text goes through a double first, so "3.9" gives 3, "-3.9" gives -3 and "1e3" gives
            // 1000.
            return (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A line height in dp ("2", "2.5", "2dp"), rounded; -1 when unreadable. */
    public static int parseLineHeight(final String text) {
        // Same as parseSize, where a negative size is already -1.
        final int size = parseSize(text);
        return size < 0 ? -1 : size;
    }

    /** A size in dp ("320", "320dp", "320.5"), rounded; -1 when unreadable. */
    public static int parseSize(final String text) {
        if (text == null) {
            return -1;
        }
        // Lower-casing lets "12DP" match. Only one dp, px or pt suffix is stripped, and px or pt
        // values are not converted; their number is taken as dp.
        String s = text.trim().toLowerCase(Locale.US);
        if (s.endsWith("dp") || s.endsWith("px") || s.endsWith("pt")) {
            s = s.substring(0, s.length() - 2).trim();
        }
        try {
            final float value = Float.parseFloat(s);
            // Example: "320.5dp" gives 321 and "2.5" gives 3, since halves round up; a negative
            // size gives -1.
            return value < 0 ? -1 : Math.round(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The index at the end of a tracking key ("dimension3" gives 3); -1 when there is none. */
    public static int parseDimensionIndex(final String key) {
        if (key == null) {
            return -1;
        }
        // Only digits at the very end count: "dimension3" gives 3 and "3d" gives -1; a run of
        // digits too long for an int also gives -1 through parseInt.
        final Matcher m = Pattern.compile("(\\d+)$").matcher(key);
        return m.find() ? parseInt(m.group(1)) : -1;
    }

    /** A text box size "{w, h}" or "w x h" (in font-size units); null when it holds no two numbers. */
    public static RectF measureText(final String text) {
        if (text == null) {
            return null;
        }
        // Takes the first two numbers, whatever surrounds them: "{320, 48}" and "320 x 48" both
        // give a 320 by 48 rectangle, and "320" alone gives null.
        final Matcher m = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(text);
        final float[] values = new float[2];
        int count = 0;
        while (count < 2 && m.find()) {
            values[count++] = Float.parseFloat(m.group());
        }
        return count == 2 ? new RectF(0, 0, values[0], values[1]) : null;
    }

    public static int countOccurrences(final String text, final String part) {
        // An empty part returns 0 at once; without that check the search would never move forward.
        if (text == null || part == null || part.isEmpty()) {
            return 0;
        }
        int count = 0;
        int index = text.indexOf(part);
        while (index != -1) {
            count++;
            // The search resumes after each match, so matches do not overlap: "aa" occurs twice in
            // "aaaa", not three times.
            index = text.indexOf(part, index + part.length());
        }
        return count;
    }

    /** Compares dotted versions part by part: negative, zero or positive as a is lower, equal or higher. */
    public static int compareVersions(final String a, final String b) {
        // A null version counts as having no parts, and a missing part counts as 0, so "1.0"
        // equals "1".
        final String[] pa = a == null ? new String[0] : a.split("\\.");
        final String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            final int va = i < pa.length ? leadingNumber(pa[i]) : 0;
            final int vb = i < pb.length ? leadingNumber(pb[i]) : 0;
            // Parts compare as numbers, so "1.10" is higher than "1.9".
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(final String part) {
        // Only leading digits count: "2b" reads as 2, and a part with no leading digit, such as
        // "rc", reads as 0.
        final Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(part);
        return m.find() ? parseInt(m.group(1)) : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Dates (Joda-Time). Server dates are ISO-8601, or "yyyy-MM-dd HH:mm:ss" without a zone.
    // ---------------------------------------------------------------------------------------

    private static final String[] LOCAL_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "MM/dd/yyyy hh:mm a", "MM/dd/yyyy HH:mm", "MM/dd/yyyy"
    };

    /**
     * A null, empty or unknown id falls back to the device's default zone instead of failing.
     */
    private static DateTimeZone zoneOf(final String timeZone) {
        if (timeZone == null || timeZone.isEmpty()) {
            return DateTimeZone.getDefault();
        }
        try {
            return DateTimeZone.forID(timeZone);
        } catch (IllegalArgumentException e) {
            return DateTimeZone.getDefault();
        }
    }

    private static DateTime parse(final String text, final DateTimeZone zone) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        final String s = text.trim();
        try {
            // ISO text is tried first. It needs the "T" form between date and time, so "yyyy-MM-dd
            // HH:mm:ss" with a space falls through to the patterns, while a date alone parses
            // here.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().withZone(zone).parseDateTime(s);
        } catch (IllegalArgumentException ignored) {
        }
        // The patterns are tried in order, and each one must match the whole text; the US locale
        // lets "AM" and "PM" parse whatever the device language.
        for (final String pattern : LOCAL_PATTERNS) {
            try {
                return DateTimeFormat.forPattern(pattern).withLocale(Locale.US).withZone(zone).parseDateTime(s);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /** The date in the text (in the default zone when it names none); null when unreadable. */
    public static DateTime parseDateTime(final String text) {
        // Text that names no zone is read as device-local time.
        return parse(text, DateTimeZone.getDefault());
    }

    public static DateTime parseWhen(final String text) {
        return parseDateTime(text);
    }

    /** A date without zone read in the given zone (an id such as "America/New_York"). */
    public static DateTime parseWhenWithTimezone(final String text, final String timeZone) {
        // Example: "yyyy-MM-dd HH:mm" text read with "America/New_York" is taken as New York time;
        // an unknown id falls back to the device zone.
        return parse(text, zoneOf(timeZone));
    }

    private static String format(final String timeZone, final String date, final String pattern) {
        final DateTimeZone zone = zoneOf(timeZone);
        // The same zone reads zone-less text and prints the result, so such a time keeps its clock
        // value.
        final DateTime dateTime = parse(date, zone);
        if (dateTime == null) {
            // Unreadable text is returned unchanged and null becomes empty, so a caller can show
            // the result directly.
            return date == null ? "" : date;
        }
        // Month names follow the device locale, unlike parsing, which always uses US names.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault());
        return dateTime.withZone(zone).toString(formatter);
    }

    /** "Jan 5, 2024 at 3:30 PM" in the zone (the default zone when null). */
    public static String formatDateTime(final String timeZone, final String date) {
        // Example: a time of 15:30 prints as "3:30 PM" after the date.
        return format(timeZone, date, "MMM d, yyyy 'at' h:mm a");
    }

    public static String formatTimestamp(final String timeZone, final String date) {
        return formatDateTime(timeZone, date);
    }

    /** "Jan 5, 2024". */
    public static String formatDate(final String timeZone, final String date) {
        return format(timeZone, date, "MMM d, yyyy");
    }

    /** "01/05/2024". */
    public static String formatDisplayDate(final String timeZone, final String date) {
        return format(timeZone, date, "MM/dd/yyyy");
    }

    /** "Friday, January 5, 2024 at 3:30 PM" (15:30 in 24-hour form); the text as is when unreadable. */
    public static String formatFullDate(final String source, final String date, final boolean use24Hours) {
        // Read in the device zone; this method takes no zone argument.
        final DateTime dateTime = parseDateTime(date);
        if (dateTime == null) {
            // Unreadable input is passed to TdLog.info together with source, then returned as it
            // is, with null as empty.
            TdLog.info(AppUtils.class, "formatFullDate, unreadable date on " + source + ": " + date);
            return date == null ? "" : date;
        }
        return dateTime.toString(DateTimeFormat.forPattern(
                use24Hours ? "EEEE, MMMM d, yyyy 'at' HH:mm" : "EEEE, MMMM d, yyyy 'at' h:mm a")
                .withLocale(Locale.getDefault()));
    }

    /** "Fri, Jan 5 at 3:30 PM" in the zone; a text that is no date (e.g. "As soon as possible") as is. */
    public static String formatDisplayText(final String text, final String timeZone, final boolean use24Hours) {
        // The zone id is resolved twice with the same result: once to read zone-less text and once
        // to print.
        final DateTime dateTime = parse(text, zoneOf(timeZone));
        if (dateTime == null) {
            return text == null ? "" : text;
        }
        return dateTime.withZone(zoneOf(timeZone)).toString(DateTimeFormat.forPattern(
                use24Hours ? "EEE, MMM d 'at' HH:mm" : "EEE, MMM d 'at' h:mm a")
                .withLocale(Locale.getDefault()));
    }

    // ---------------------------------------------------------------------------------------
    // Keyboard and navigation
    // ---------------------------------------------------------------------------------------

    /** Hides the soft keyboard of the activity's focused view; true when it was shown. */
    public static boolean hideKeyboard(final Context context) {
        // Only an Activity has a window to hide the keyboard from; any other context gives false.
        if (!(context instanceof Activity)) {
            return false;
        }
        final Activity activity = (Activity) context;
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // With nothing focused, the decor view's window token still identifies the window.
            focus = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        }
        return hideKeyboard(focus);
    }

    public static boolean hideKeyboard(final View view) {
        if (view == null) {
            return false;
        }
        final InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // True only when the input method manager exists and reports that the keyboard was hidden.
        return imm != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean dismissKeyboard(final Context context) {
        return hideKeyboard(context);
    }

    /** A back press first closes the keyboard: true when it was open (the press is used up). */
    public static boolean consumeBackPress(final Context context) {
        View decor = context instanceof Activity && ((Activity) context).getWindow() != null
                ? ((Activity) context).getWindow().getDecorView() : null;
        WindowInsetsCompat insets = decor == null ? null : ViewCompat.getRootWindowInsets(decor);
        // Visibility is read before hideKeyboard runs, so it reflects the state at the moment of
        // the press.
        boolean open = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        // hideKeyboard runs first in every case, even when the keyboard was not open; the press is
        // consumed only when hiding succeeded and the keyboard was showing.
        return hideKeyboard(context) && open;
    }

    /** Asks the activity to rebuild its navigation (options menu) for the current screen. */
    public static void updateNavigation(final Activity activity) {
        if (activity != null) {
            // Invalidating makes the platform call the activity's options-menu callbacks again.
            activity.invalidateOptionsMenu();
        }
    }

    /** The app is back from an outside activity (camera, scanner). */
    public static void onActivityReturned(final MainActivity activity) {
        // Clears the flag that the main activity keeps while an outside activity is in front.
        activity.externalActivityOpen = false;
    }

    // ---------------------------------------------------------------------------------------
    // Permissions, device features and services
    // ---------------------------------------------------------------------------------------

    public static boolean hasPermission(final Context context, final String permission) {
        // Asks the context directly; no rationale or request is shown.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(final Context context, final String... permissions) {
        // An empty list gives true, and checking stops at the first permission not granted.
        for (final String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(final Context context, final List<String> permissions) {
        return hasPermissions(context, permissions.toArray(new String[0]));
    }

    /** "granted" or "denied". */
    public static String permissionStatus(final Context context, final String permission) {
        return hasPermission(context, permission) ? "granted" : "denied";
    }

    public static boolean isNetworkAvailable(final Context context) {
        // Looks only at the active network: false when there is no connectivity service or no
        // connected active network.
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isBluetoothEnabled() {
        // The default adapter is null on devices without Bluetooth, which reads as disabled here.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** "enabled", "disabled" or "unavailable" (no Bluetooth on the device). */
    @SuppressWarnings("deprecation")
    public static String bluetoothServiceStatus() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return "unavailable";
        }
        return adapter.isEnabled() ? "enabled" : "disabled";
    }

    /** "enabled" or "disabled": whether any location provider is on. */
    public static String locationServiceStatus(final Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A single device setting decides, whatever the provider; no location service gives
        // "disabled".
        return lm != null && lm.isLocationEnabled() ? "enabled" : "disabled";
    }

    public static boolean isCameraAvailable() {
        final Context context = GardafenSdk.appContext;
        // Any camera, front or back, counts; false before the app context is set.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isMicrophoneAvailable(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasPlayServices(final Context context) {
        // Only full success counts; a missing, disabled or outdated service gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** Whether the PubNub client library is on the class path. */
    public static boolean isPubNubAvailable() {
        try {
            // Only checks that the class can be loaded; nothing is created.
            Class.forName("com.pubnub.api.PubNub");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(final Context context, final String packageName) {
        // On Android 11 and later, a package that is not visible to this app through its manifest
        // queries is reported as not installed.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The answer of a location settings check (whether location is on as a request needs). */
    public interface LocationSettingsCallback {
        void onSuccess(LocationSettingsResponse locationSettingsResponse);

        void onFailure(Exception e);
    }

    /** Checks that the device's location settings allow high-accuracy updates. */
    public static void checkLocationSettings(final Activity activity, final LocationSettingsCallback callback) {
        // High accuracy with a 10000 ms interval is the request that the settings must allow.
        final LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build();
        final LocationSettingsRequest settingsRequest =
                new LocationSettingsRequest.Builder().addLocationRequest(request).build();
        // The answer arrives through the callback; a failure may carry a resolution that the
        // activity can show to the user.
        LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(callback::onFailure);
    }

    /** Takes transient audio focus for speech input. */
    public static boolean requestAudioFocus(final Context context) {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        // Transient focus asks other audio to pause for a short time, and the assistant usage and
        // speech content type mark the audio as spoken input.
        final AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .build();
        // Only an immediate grant returns true; a missing audio service gives false.
        return am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // ---------------------------------------------------------------------------------------
    // Files, assets, outside apps
    // ---------------------------------------------------------------------------------------

    public static File getCacheDirectory(final Context context) {
        return context.getCacheDir();
    }

    public static File getDocumentsDir(final Context context) {
        // Uses the app's external documents folder when that storage is available, otherwise a
        // "documents" folder in internal storage; the folder is created when missing.
        File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "documents");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The text of an asset file (UTF-8). */
    public static String readAsset(final Context context, final String path) throws IOException {
        // try-with-resources closes the asset on every path.
        try (InputStream in = context.getAssets().open(path)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a UTF-8 character split across two 8 KB
            // reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The authority of the FileProvider the app declares (its manifest). */
    private static String fileProviderAuthority(final Context context) {
        try {
            for (final ProviderInfo provider : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // The first provider whose class is FileProvider itself supplies the authority; a
                // subclass of it would not match.
                if (FileProvider.class.getName().equals(provider.name)) return provider.authority;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /** Opens the file in an app that shows the mime type, with a chooser titled chooserTitle when given. */
    public static boolean openFile(final Context context, final File file, final String mimeType, final String chooserTitle) {
        // a content address of the app's FileProvider, which the viewer may read
        final Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority(context), file);
        // The read grant lets the viewer app open the content address without a storage
        // permission.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (chooserTitle != null) {
            // With a title the user always picks the viewer; without one the system may open a
            // default app.
            intent = Intent.createChooser(intent, chooserTitle);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task, or the
            // platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // When no app takes the mime type, the error is passed to TdLog.error and reported as
            // false instead of thrown.
            TdLog.error(AppUtils.class, "no app opens " + mimeType + ": " + e.getMessage());
            return false;
        }
    }

    /** Opens the store page of the package (the store app, else its web page). */
    public static void openStorePage(final Context context, final String packageName) {
        try {
            // The store app's scheme is tried first; when no app handles it, the web page is
            // opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------

    private static Notification.Builder notificationBuilder(final Context context, final String channelId) {
        final NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once. The platform keeps a channel's importance fixed after
        // creation, so changing the level here does not affect installs that already have the
        // channel.
        if (nm != null && nm.getNotificationChannel(channelId) == null) {
            final CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            nm.createNotificationChannel(new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW));
        }
        // A notification needs a small icon, so an app without an icon falls back to a platform
        // chat icon.
        final int icon = context.getApplicationInfo().icon != 0
                ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        return new Notification.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setOngoing(true);
    }

    /** The ongoing notice of a foreground service, with the given text when there is one. */
    public static Notification createNotification(final Context context, final String channelId, final String text) {
        final Notification.Builder builder = notificationBuilder(context, channelId);
        // A null text leaves the notice with only its title and icon.
        if (text != null) {
            builder.setContentText(text);
        }
        return builder.build();
    }

    public static Notification buildForegroundNotification(final Context context, final String channelId) {
        // The same notice as createNotification without text.
        return notificationBuilder(context, channelId).build();
    }

    // ---------------------------------------------------------------------------------------
    // Resources by name
    // ---------------------------------------------------------------------------------------

    /** The id of the drawable of that name in the app's package, or 0. */
    public static int getDrawableId(final Context context, final String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        // getIdentifier returns 0 for a name with no drawable, the same as for null or empty
        // input.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int resourceIdFor(final Context context, final String name) {
        // These aliases return whatever getDrawableId returns.
        return getDrawableId(context, name);
    }

    public static int resourceId(final Context context, final String name) {
        return getDrawableId(context, name);
    }

    public static int getResourceId(final Context context, final String name) {
        return getDrawableId(context, name);
    }

    public static int getImageResourceId(final Context context, final String name) {
        return getDrawableId(context, name);
    }

    /** The id of the colour resource of that name, or 0. */
    public static int getColorResId(final Context context, final String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        // Works like getDrawableId, but looks in the color type.
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    // ---------------------------------------------------------------------------------------
    // Views and text styling
    // ---------------------------------------------------------------------------------------

    /** The letter spacing (in ems) of the app's labels. */
    public static float getLetterSpacing(final Context context) {
        return LETTER_SPACING;
    }

    public static float letterSpacingFor(final Context context) {
        return getLetterSpacing(context);
    }

    public static RadioButton createRadioButton(final Context context) {
        final RadioButton button = new RadioButton(context);
        // A generated unique id lets a RadioGroup track which button is checked.
        button.setId(View.generateViewId());
        button.setLetterSpacing(getLetterSpacing(context));
        // The 16sp size scales with the user's font size setting.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return button;
    }

    /** The style of a number picker: the colour behind its wheel (the picker sets its own focus handling). */
    public static void applyPickerStyle(final NumberPicker picker, final int color) {
        picker.setBackgroundColor(color);
        // The wheel stops at the first and last values instead of wrapping around.
        picker.setWrapSelectorWheel(false);
    }

    /** Applies android:textStyle from XML and the app's letter spacing. */
    public static void applyTextAttributes(final Context context, final TextView view, final AttributeSet attrs) {
        if (attrs != null) {
            // Only textStyle is read from the XML, and the typed array is recycled in finally.
            final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textStyle});
            try {
                final int style = a.getInt(0, Typeface.NORMAL);
                // Passing the current typeface keeps its family and changes only the style.
                view.setTypeface(view.getTypeface(), style);
            } finally {
                a.recycle();
            }
        }
        view.setLetterSpacing(getLetterSpacing(context));
    }

    public static void styleLabel(final TextView label) {
        label.setLetterSpacing(getLetterSpacing(label.getContext()));
        // Turning off font padding removes the extra space above and below the text.
        label.setIncludeFontPadding(false);
    }

    /** Sub labels are drawn smaller and grey. */
    public static void styleSubLabel(final SpannableStringBuilder spannable, final String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // The style covers the first text.length() characters, clamped to the builder's length, so
        // the sub label must sit at the start of the builder.
        final int end = Math.min(text.length(), spannable.length());
        spannable.setSpan(new RelativeSizeSpan(0.85f), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xFF808080), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Turns the web addresses, e-mail addresses and phone numbers of the label into links. */
    public static void applyLinks(final SpannableStringBuilder spannable, final String label) {
        // Linkify removes URL spans already in the text before adding its own.
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }

    /**
     * The field's text (its title when the text is empty) with each link's string, at its first
     * occurrence, drawn in the colour and opening the link's url through the screen.
     */
    public static CharSequence setLinks(final FormField field, final TextView view, final int color,
                                        final ScreenActions actions, final Context context) {
        // The field's text is used when it is not empty; otherwise its title, or an empty string
        // when the title is null.
        final String text = !TextUtils.isEmpty(field.text) ? field.text : (field.title == null ? "" : field.title);
        final SpannableString spannable = new SpannableString(text);
        if (field.links != null) {
            for (final FieldLink link : field.links) {
                if (link.string == null || link.url == null) {
                    continue;
                }
                // Only the first occurrence is linked, so a word that appears twice links only the
                // first time; a string that does not appear is skipped.
                final int start = text.indexOf(link.string);
                if (start == -1) {
                    continue;
                }
                // The url is copied into a final local, so the click handler keeps this link's
                // address.
                final String url = link.url;
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        // Without a ScreenActions, the span is drawn but a tap does nothing.
                        if (actions != null) {
                            actions.openLink(url);
                        }
                    }

                    @Override
                    public void updateDrawState(final android.text.TextPaint ds) {
                        super.updateDrawState(ds);
                        // The colour is set after the default link styling, which keeps the
                        // underline but replaces the link colour.
                        ds.setColor(color);
                    }
                }, start, start + link.string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Spans receive taps only once the view has a link movement method; it is set even when no
        // link matched.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return spannable;
    }

    public static void setLinkedText(final FormField field, final TextView view, final int color,
                                     final ScreenActions actions, final Context context) {
        view.setText(setLinks(field, view, color, actions, context));
    }

    /**
     * The alternatives are tried left to right at each position, so "**x**" becomes bold rather
     * than italic around "*x*", and "__x__" wins over "_x_"; each lazy group ends at the nearest
     * closing mark.
     */
    private static final Pattern MARKDOWN = Pattern.compile(
            "\\*\\*(.+?)\\*\\*|__(.+?)__|\\*(.+?)\\*|_(.+?)_|\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

    /**
     * Markdown of bold (**x**, __x__), italic (*x*, _x_) and links ([x](url)) as styled text; set
     * on the view, with clickable links, when one is given.
     */
    public static CharSequence renderMarkdown(final Context context, final TextView view, final String markdown) {
        final SpannableStringBuilder out = new SpannableStringBuilder();
        if (markdown != null) {
            final Matcher m = MARKDOWN.matcher(markdown);
            int last = 0;
            while (m.find()) {
                // Plain text between matches is copied as it is.
                out.append(markdown, last, m.start());
                final int start = out.length();
                if (m.group(1) != null || m.group(2) != null) {
                    // The inner text is added verbatim, so markup nested inside a match stays as
                    // literal characters.
                    out.append(m.group(1) != null ? m.group(1) : m.group(2));
                    out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (m.group(3) != null || m.group(4) != null) {
                    out.append(m.group(3) != null ? m.group(3) : m.group(4));
                    out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Example: "[help](u)" adds "help" with a URL span pointing to "u".
                    out.append(m.group(5));
                    out.setSpan(new URLSpan(m.group(6)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                last = m.end();
            }
            // Text after the last match, or all of it when nothing matched, is copied unchanged; a
            // null input gives an empty result.
            out.append(markdown, last, markdown.length());
        }
        if (view != null) {
            // The movement method makes the URL spans open on tap.
            view.setText(out);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return out;
    }
}
