/*
 * Keeps settings across launches as typed properties over one private SharedPreferences file, each
 * property reading and writing its own key with a fixed default. getInstance builds the single
 * shared store lazily from GardafenSdk.appContext, so SdkApplication.onCreate must have set that
 * context before the first call. String values go through getString and putString, where null
 * removes the key, while numbers and flags are written directly. Every write uses apply, so a
 * later read through the same store sees the new value at once while the disk write finishes in
 * the background.
 */
package com.gardafen.members.sdk

import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager

/**
 * The app's persistent settings (server, screen download times, demo mode, deep link, start-up
 * status, waiting-room polling settings), kept in one SharedPreferences file of the application
 * context.
 */
class PreferencesStore private constructor(context: Context) {

    companion object {
        /**
         * Renaming this file or any key below leaves the stored values unread, and the store
         * starts again from the defaults.
         */
        private const val PREFS_NAME = "gardafen_sdk_preferences"

        /**
         * Kept for the whole process and set only inside getInstance, under the companion's lock,
         * so two threads racing on first use still share one store.
         */
        private var instance: PreferencesStore? = null

        /**
         * The store of GardafenSdk.appContext, created on first use.
         */
        @Synchronized
        fun getInstance(): PreferencesStore {
            val existing = instance
            if (existing != null) return existing
            // Reads GardafenSdk.appContext at this moment; the constructor then keeps that
            // context's application context.
            val created = PreferencesStore(GardafenSdk.appContext)
            instance = created
            return created
        }
    }

    /**
     * Uses the given context itself when it reports no application context.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun getString(key: String): String? = prefs.getString(key, null)
    private fun putString(key: String, value: String?) {
        // Removing the key rather than storing a value makes a cleared string read back as null,
        // the same as one never set.
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, value).apply()
    }

    /** The server chosen on the server select screen, used again on the next launch. */
    var server: String?
        get() = getString("server")
        set(value) = putString("server", value)

    /** Time of the last anonymous screen download, -1 when the screens must be fetched again. */
    var lastScreensRetrieval: Long
        get() = prefs.getLong("last_screens_retrieval", -1L)
        set(value) = prefs.edit().putLong("last_screens_retrieval", value).apply()

    /** Time of the last logged-in screen download, -1 when the screens must be fetched again. */
    var lastScreensLoggedInRetrieval: Long
        get() = prefs.getLong("last_screens_logged_in_retrieval", -1L)
        set(value) = prefs.edit().putLong("last_screens_logged_in_retrieval", value).apply()

    /**
     * False until set, so a fresh install starts outside demo mode.
     */
    var isDemoModeEnabled: Boolean
        get() = prefs.getBoolean("demo_mode_enabled", false)
        set(value) = prefs.edit().putBoolean("demo_mode_enabled", value).apply()

    /** Whether the back-button tip alert has already been shown. */
    var alertView: Boolean
        get() = prefs.getBoolean("alert_view", false)
        set(value) = prefs.edit().putBoolean("alert_view", value).apply()

    /**
     * Null when nothing is stored; setDeepLinkParams(null) removes the key, so the value reads
     * null again after clearing.
     */
    fun getDeepLinkParams(): String? = getString("deep_link_params")

    fun setDeepLinkParams(value: String?) = putString("deep_link_params", value)

    /**
     * False on a fresh install; this flag, appInitLocale and appInitTimestamp are three separate
     * keys written one at a time, so only some of them may be set.
     */
    var appInitStatus: Boolean
        get() = prefs.getBoolean("app_init_status", false)
        set(value) = prefs.edit().putBoolean("app_init_status", value).apply()

    var appInitLocale: String?
        get() = getString("app_init_locale")
        set(value) = putString("app_init_locale", value)

    /**
     * -1 means no time has been stored, the same sentinel the other timestamps here use.
     */
    var appInitTimestamp: Long
        get() = prefs.getLong("app_init_timestamp", -1L)
        set(value) = prefs.edit().putLong("app_init_timestamp", value).apply()

    /** The user's location alerts (geofence monitoring) switch. */
    var isMonitoringLocationEnabled: Boolean
        get() = prefs.getBoolean("monitoring_location_enabled", false)
        set(value) = prefs.edit().putBoolean("monitoring_location_enabled", value).apply()

    /** Whether the system location setting is on. */
    val isLocationAllowed: Boolean
        get() {
            // A missing or unexpected location service counts as not allowed instead of failing.
            val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
            return manager.isLocationEnabled
        }

    // Waiting-room status polling (WaitingRoomPollingService)

    /** Seconds between polls while the app is in the foreground. */
    var foregroundPollingInterval: Int
        get() = prefs.getInt("foreground_polling_interval", 20)
        set(value) = prefs.edit().putInt("foreground_polling_interval", value).apply()

    /** Seconds between polls while the app is in the background. */
    var backgroundPollingInterval: Int
        get() = prefs.getInt("background_polling_interval", 40)
        set(value) = prefs.edit().putInt("background_polling_interval", value).apply()

    /** Minutes after which polling stops. */
    var maxPollingTime: Int
        get() = prefs.getInt("max_polling_time", 120)
        set(value) = prefs.edit().putInt("max_polling_time", value).apply()

    /** Factor applied to the delay after a failed poll. */
    var failureCoefficient: Float
        get() = prefs.getFloat("failure_coefficient", 3f)
        set(value) = prefs.edit().putFloat("failure_coefficient", value).apply()

    /**
     * -1 means no consultation id is stored.
     */
    var consultationId: Long
        get() = prefs.getLong("consultation_id", -1L)
        set(value) = prefs.edit().putLong("consultation_id", value).apply()

    /**
     * -1 until a start time is stored.
     */
    var pollingStartTime: Long
        get() = prefs.getLong("polling_start_time", -1L)
        set(value) = prefs.edit().putLong("polling_start_time", value).apply()

    /**
     * Null when unset or after being set to null, which removes the key.
     */
    var consultStatus: String?
        get() = getString("consult_status")
        set(value) = putString("consult_status", value)

    var waitingRoomTimestamp: Long
        get() = prefs.getLong("waiting_room_timestamp", -1L)
        set(value) = prefs.edit().putLong("waiting_room_timestamp", value).apply()
}
