/*
 * Reads a field's click extras from its data: its tracking payload, its tags, its request params
 * and its click listener.
 */
package app.util

import app.attachment.AppUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a field's click carries besides its action: the tracking payload of the click event
 * ("fieldTracking" in the field data, like a screen's "screenTracking" and an action's
 * "actionTracking"), the params a field sends with the actions it raises, the tags its view gets
 * ("actionTags") and the click listener set on it.
 */
object ActionHelper {

    /** The tracking payload of a click on the field, or null when it has none. */
    @JvmStatic
    fun eventPayload(field: FormField?): JSONObject? =
        AppUtils.getFieldData(field, "fieldTracking") as? JSONObject

    /**
     * Returns the same payload as eventPayload.
     */
    @JvmStatic
    fun createEventData(field: FormField?): JSONObject? = eventPayload(field)

    /** The params of an action the field raises: its name and type. */
    @JvmStatic
    fun buildFieldParams(field: FormField?): HashMap<String, Any?> {
        // A new map is made on each call, so callers can add to it; a null field gives an empty
        // map.
        val params = HashMap<String, Any?>()
        if (field != null) {
            params["field_name"] = field.name
            params["field_type"] = field.type
        }
        return params
    }

    /** The tags of the field's view: a string or an array of strings; null without any. */
    @JvmStatic
    fun actionTags(field: FormField?): List<String>? {
        // A blank string gives null. From an array, blank entries are dropped, so ["a", " ", "b"]
        // gives [a, b], and null is returned if none remain. A collection keeps every non-null
        // entry as text, and any other value gives null.
        return when (val raw = AppUtils.getFieldData(field, "actionTags")) {
            is String -> raw.takeIf { it.isNotBlank() }?.let { listOf(it) }
            is JSONArray -> (0 until raw.length()).mapNotNull { raw.optString(it).takeIf { s -> s.isNotBlank() } }
                .takeIf { it.isNotEmpty() }
            is Collection<*> -> raw.mapNotNull { it?.toString() }.takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    @JvmStatic
    fun getActionListener(field: FormField?): ClickActionListener? = field?.clickActionListener

    /**
     * True exactly when getActionListener would return a listener; false for a null field.
     */
    @JvmStatic
    fun hasClickAction(field: FormField?): Boolean = field?.clickActionListener != null
}
