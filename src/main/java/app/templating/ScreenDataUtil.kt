/*
 * Puts a JSON array into a screen as one named templated data set.
 */
package app.templating

import app.lists.TemplatedList
import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray

/** Adds data to a screen's templated lists. */
object ScreenDataUtil {
    /** Makes [rows] the data set [name] of [screen], so its templated list builds one row per entry. */
    @JvmStatic
    fun addListData(screen: Screen, rows: JSONArray, name: String) {
        // Delegates entirely to TemplatedList, so the storage rules are its own.
        TemplatedList.putData(screen, name, rows)
    }
}
