/*
 * Extracts the objects from a JSON array into a list.
 */
package app.util

import org.json.JSONArray
import org.json.JSONObject

/** Helpers for JSON arrays. */
object JsonArrayUtils {

    /** The objects of the array, in order; entries that are not objects are skipped. */
    @JvmStatic
    fun toObjectList(array: JSONArray?): List<JSONObject> {
        // A null array gives an empty list. Null entries and non-object values are dropped,
        // because optJSONObject returns null for them.
        array ?: return emptyList()
        val list = ArrayList<JSONObject>(array.length())
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { list.add(it) }
        }
        return list
    }
}
