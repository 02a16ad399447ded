/*
 * Moves a screen's row sets and field templates between the Screen's data map and two plain Kotlin
 * maps. fromScreen copies both into fresh maps. It reads the row sets from the top of the data or,
 * when that key is absent, from the nested screen_data object. putData writes one set back into
 * the top-level object.
 */
package app.lists

import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray
import org.json.JSONObject

/**
 * A screen's templated lists: the data sets (rows of JSON objects, by name) and the templated
 * fields (the field JSON each row is built from, by template key). The screen data carries them
 * under [DATA_KEY] ({name: [row, ...]}) and [FIELDS_KEY] ({templateKey: field}).
 */
class TemplatedList(
    val data: MutableMap<String, List<JSONObject>>,
    val fields: MutableMap<String, JSONObject>
) {
    companion object {
        const val DATA_KEY = "templated_list_data"
        const val FIELDS_KEY = "templated_fields"

        /** The templated lists of [screen]'s data; empty maps when it carries none. */
        @JvmStatic
        fun fromScreen(screen: Screen): TemplatedList {
            val data = mutableMapOf<String, List<JSONObject>>()
            // an action's data (a row's templated_list_data) arrives in the screen's screen_data
            val sets = screen.data[DATA_KEY] ?: (screen.data["screen_data"] as? JSONObject)?.opt(DATA_KEY)
            (sets as? JSONObject)?.let { sets ->
                sets.keys().forEach { name ->
                    val rows = sets.optJSONArray(name) ?: return@forEach
                    // Entries that are not JSON objects are dropped, so [{...}, 5, {...}] gives
                    // two rows; a name whose value is not an array was already skipped on the line
                    // above.
                    data[name] = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
                }
            }
            val fields = mutableMapOf<String, JSONObject>()
            (screen.data[FIELDS_KEY] as? JSONObject)?.let { templates ->
                templates.keys().forEach { key ->
                    templates.optJSONObject(key)?.let { fields[key] = it }
                }
            }
            return TemplatedList(data, fields)
        }

        /** Stores [rows] as the data set [name] of [screen]'s templated lists, replacing an earlier one. */
        @JvmStatic
        fun putData(screen: Screen, name: String, rows: JSONArray) {
            // A missing or non-object value under DATA_KEY is first replaced by a new empty
            // object; once that object exists, fromScreen reads only it and no longer falls back
            // to screen_data.
            val sets = screen.data[DATA_KEY] as? JSONObject ?: JSONObject().also { screen.data[DATA_KEY] = it }
            sets.put(name, rows)
        }
    }
}
