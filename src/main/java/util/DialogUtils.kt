package util

import com.gardafen.members.sdk.data.ScreenDialog

/**
 * What a screen dialog's "data" says about its life: "persistent" (touches outside the panel
 * pass through instead of closing it) and "autoDismissDelay" (seconds until it closes by itself).
 */
object DialogUtils {

    @JvmStatic
    fun isPersistent(dialog: ScreenDialog?): Boolean = dialog?.data?.optBoolean("persistent", false) == true

    /** The auto-dismiss delay in milliseconds; null when the dialog stays until closed. */
    @JvmStatic
    fun autoDismissDelay(dialog: ScreenDialog?): Long? {
        val data = dialog?.data ?: return null
        if (!data.has("autoDismissDelay") || data.isNull("autoDismissDelay")) return null
        val seconds = data.optDouble("autoDismissDelay", Double.NaN)
        if (seconds.isNaN() || seconds <= 0) return null
        return (seconds * 1000).toLong()
    }
}
