/*
 * Builds WorkManager Data payloads for session notices. One says the session ended; the other
 * warns, naming the app, that the session will end one minute from now. Both payloads share the
 * title, body and logout keys, with logout true only for the ended notice.
 */
package app.service

import android.content.Context
import androidx.work.Data
import res.AppStrings
import com.gardafen.members.sdk.GardafenSdk
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

object SessionNotifications {

    @JvmStatic
    fun buildLogoutNotification(c: Context): Data = buildNotification(c, getSessionEndedText(), true)

    @JvmStatic
    fun buildSessionEndingNotification(c: Context): Data = buildNotification(c, buildSessionEndingMessage(c), false)

    @JvmStatic
    fun getAppName(c: Context): String {
        return c.getString(AppStrings.gardafen_app_name)
    }

    @JvmStatic
    fun getSessionEndedText(): String = GardafenSdk.activityHelper.getLocalizedString("Your session ended")

    @JvmStatic
    fun buildSessionEndingMessage(c: Context): String {
        // The logout time is always one minute ahead of now; built at 3:59 PM, the message reads
        // 4:00 PM.
        val logoutTime = DateTime(System.currentTimeMillis()).plusMinutes(1)
        val formatter = DateTimeFormat.forPattern("h:mm a")
        val logoutString = logoutTime.toString(formatter)
        val appName = getAppName(c)
        val base = GardafenSdk.activityHelper.getLocalizedString("Your %s session will end at %s")
        // Fills both positional %1$@ and %2$@ placeholders and plain %s ones, so whichever form
        // the localized string uses, the app name goes first and the time second.
        return base.replace("%1\$@", appName).replace("%2\$@", logoutString)
            .replaceFirst("%s", appName).replaceFirst("%s", logoutString)
    }

    private fun buildNotification(c: Context, msg: String, logout: Boolean): Data {
        val builder = Data.Builder()
        // The title is always the app name; only the body and the logout flag differ between the
        // two notices.
        builder.putString("notification_title", getAppName(c))
        builder.putString("notification_body", msg)
        builder.putBoolean("logout", logout)
        return builder.build()
    }
}
