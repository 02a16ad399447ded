/*
 * Puts each session timer service into the foreground on Android 8 and later. A subclass's
 * onHandleIntent must call this implementation first, so the foreground step happens before its
 * own work. On older versions the call does nothing.
 */
package app.service

import android.app.IntentService
import android.content.Intent
import android.os.Build
import app.attachment.AppUtils

/**
 * Base of the session timer services (warning and logout). They are started from an alarm, on
 * Android 8 and later through startForegroundService, so each one first goes to the foreground
 * with the session notice channel's quiet notice before it does its work.
 */
@Suppress("DEPRECATION")
abstract class SessionIntentService(name: String) : IntentService(name) {

    override fun onHandleIntent(intent: Intent?) {
        // The foreground step is needed only from Android 8, where a service started through
        // startForegroundService must enter the foreground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(FOREGROUND_NOTICE_ID,
                AppUtils.buildForegroundNotification(applicationContext, SESSION_CHANNEL_ID))
        }
    }

    companion object {
        /** The id of the foreground notice; the session notices themselves use id 2. */
        const val FOREGROUND_NOTICE_ID = 3
        /**
         * The channel the foreground notice is posted on.
         */
        const val SESSION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_USER_SESSION"
    }
}
