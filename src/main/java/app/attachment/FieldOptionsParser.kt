/*
 * Turns the loosely typed map of a container field into the SDK's FieldOptions tree. parse reads
 * the top-level style keys and hands an items array to parseItems. parseItems builds one
 * FieldListItem per object entry and passes each nested object to parseResource, which sends any
 * links array on to parseLinks. Every scalar goes through string or number, so JSON null and
 * absent keys both end as null. A value of the wrong shape is read as null or as its text, and
 * nothing here throws on a wrong type.
 */
package app.attachment

import app.text.StringUtils
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FieldOptions
import com.gardafen.members.sdk.data.FieldOptions.FieldListItem
import com.gardafen.members.sdk.data.FieldOptions.FieldListItem.FieldOptionResource
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a grouped container field's data into [FieldOptions]:
 * {color, borderColor, borderWidth, cornerRadius, items: [{type: "item" | "divider", title,
 * subtitle, details: {text, params, textAlignment, textColor, relativeWidth, links}, icon: {name,
 * width, color}, padding, isHeader, height}]}. Missing keys stay null.
 */
object FieldOptionsParser {

    @JvmStatic
    fun parse(data: Map<String, Any?>?): FieldOptions {
        // A null map reads like an empty one and gives options whose every property is null.
        val source = data ?: emptyMap()
        // Items are read only when the value is an org.json JSONArray; a Kotlin or Java List under
        // the same key gives null items.
        return FieldOptions(
            color = string(source["color"]),
            borderColor = string(source["borderColor"]),
            borderWidth = number(source["borderWidth"]),
            cornerRadius = number(source["cornerRadius"]),
            items = (source["items"] as? JSONArray)?.let { parseItems(it) },
        )
    }

    private fun parseItems(array: JSONArray): List<FieldListItem> {
        val items = mutableListOf<FieldListItem>()
        for (i in 0 until array.length()) {
            // Entries that are not objects (strings, numbers, nulls) are skipped, so the list may
            // be shorter than the array. An empty array gives an empty list, not null.
            val item = array.optJSONObject(i) ?: continue
            // isHeader checks has and isNull first because optBoolean alone would turn a missing
            // or null key into false; this way a missing or null key stays null.
            items.add(
                FieldListItem(
                    type = string(item.opt("type")),
                    title = item.optJSONObject("title")?.let { parseResource(it) },
                    subtitle = item.optJSONObject("subtitle")?.let { parseResource(it) },
                    details = item.optJSONObject("details")?.let { parseResource(it) },
                    icon = item.optJSONObject("icon")?.let { parseResource(it) },
                    padding = string(item.opt("padding")),
                    isHeader = if (item.has("isHeader") && !item.isNull("isHeader")) item.optBoolean("isHeader") else null,
                    height = number(item.opt("height")),
                )
            )
        }
        return items
    }

    /**
     * One resource shape serves title, subtitle, details and icon, so every key is read each time
     * and the keys a given use lacks stay null. For example, params ["bold", 12, null] becomes
     * "bold,12": string gives null for the JSON null, and mapNotNull drops it.
     */
    private fun parseResource(json: JSONObject): FieldOptionResource = FieldOptionResource(
        text = string(json.opt("text")),
        params = params(json.opt("params")),
        textAlignment = string(json.opt("textAlignment")),
        textColor = string(json.opt("textColor")),
        relativeWidth = number(json.opt("relativeWidth")),
        links = (json.opt("links") as? JSONArray)?.let { parseLinks(it) },
        name = string(json.opt("name")),
        width = string(json.opt("width")),
        color = string(json.opt("color")),
    )

    private fun parseLinks(array: JSONArray): List<FieldLink> {
        val links = mutableListOf<FieldLink>()
        for (i in 0 until array.length()) {
            // Only object entries become links; anything else in the array is dropped.
            array.optJSONObject(i)?.let { links.add(FieldLink(it, null)) }
        }
        return links
    }

    /** The style params as one text: a string as it is, an array joined with commas. */
    private fun params(value: Any?): String? = when (value) {
        is JSONArray -> (0 until value.length()).mapNotNull { string(value.opt(it)) }.joinToString(",")
        else -> string(value)
    }

    /**
     * Any non-null value is kept as text: 2 gives "2", true gives "true", and a nested object
     * gives its JSON text.
     */
    private fun string(value: Any?): String? = when (value) {
        null, JSONObject.NULL -> null
        is String -> value
        else -> value.toString()
    }

    /**
     * Numbers pass through unchanged; anything else is handed to StringUtils.toNumber as text, so
     * a quoted "12" is read from its string form.
     */
    private fun number(value: Any?): Number? = when (value) {
        null, JSONObject.NULL -> null
        is Number -> value
        else -> StringUtils.toNumber(value.toString())
    }
}
