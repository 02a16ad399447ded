package util

import app.attachment.ActionParser
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray
import org.json.JSONObject

/** Helpers for the screen JSON that a screen receives after it is shown. */
object ScreenUtils {

    /** Copies every entry of the source into the target (the source wins on equal keys). */
    @JvmStatic
    fun merge(target: JSONObject?, source: JSONObject?) {
        if (target == null || source == null) return
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            target.put(key, source.opt(key))
        }
    }

    /** The fields of a JSON array, parsed for the screen. */
    @JvmStatic
    fun parseFields(array: JSONArray?, isFooter: Boolean, screen: Screen?): ArrayList<FormField>? {
        array ?: return null
        return ActionParser.parseFields(array, isFooter, screen)
    }
}
