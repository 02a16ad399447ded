/*
 * Holds one server-described tracking event and parses it from JSON leniently, so absent keys
 * become empty strings, 0 or false instead of raising an error.
 */
package common

import org.json.JSONObject

/**
 * A tracking event as the server describes it ("piwikEvent" in a screen's "screenTracking" or an
 * action's "actionTracking"): category, action, label, the custom dimensions to set (a fixed value
 * or the value of a form field) and whether the collected dimensions are cleared after it is sent.
 */
data class PiwikEvent(
    val category: String,
    val action: String,
    val label: String,
    val dimensions: List<Dimension>,
    private val clearDimensions: Boolean
) {

    /** Custom dimension id, set to value, or to the value of the field named fieldName when value is empty. */
    data class Dimension(val id: Int, val value: String, val fieldName: String)

    /**
     * clearDimensions stays private and is read only through this method.
     */
    fun shouldClearDimensions(): Boolean = clearDimensions

    companion object {
        fun fromJson(json: JSONObject): PiwikEvent {
            val dimensions = ArrayList<Dimension>()
            // A missing or non-array "dimensions" key gives an empty list.
            val array = json.optJSONArray("dimensions")
            if (array != null) {
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val item = array.optJSONObject(i) ?: continue
                    // A missing id reads as 0, and a missing value or fieldName reads as an empty
                    // string.
                    dimensions.add(
                        Dimension(
                            item.optInt("id"),
                            item.optString("value"),
                            item.optString("fieldName")
                        )
                    )
                }
            }
            return PiwikEvent(
                json.optString("category"),
                json.optString("action"),
                json.optString("label"),
                dimensions,
                json.optBoolean("clearDimensions")
            )
        }
    }
}
