/*
 * Produces a FormField that a caller can change without touching the original. copyOf first
 * rebuilds the field from its source JSON through ActionParser.parseField, keeping the footer flag
 * and the screen. Only when there is no JSON, or the parse gives null, does it copy the values one
 * by one.
 */
package app.attachment

import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/** Copies of fields. */
object FieldUtils {
    /** The field's source JSON, or null when it was not built from JSON. */
    @JvmStatic
    fun jsonOf(field: FormField): JSONObject? = field.json

    /**
     * A new field read again from the source JSON of [field] (so changing it leaves [field] as it
     * is), in the same screen and footer; without source JSON, a copy of its values.
     */
    @JvmStatic
    fun copyOf(field: FormField): FormField {
        // The JSON goes through its text and back, so the parser works on a fresh object and never
        // shares nodes with the original field's JSON.
        field.json?.let { json ->
            ActionParser.parseField(JSONObject(json.toString()), null, field.isFooter, field.screen, null)?.let { return it }
        }
        return FormField().also { copy ->
            copy.type = field.type
            copy.name = field.name
            copy.title = field.title
            copy.text = field.text
            copy.placeholder = field.placeholder
            copy.color = field.color
            copy.textColor = field.textColor
            copy.image = field.image
            copy.accessibilityLabel = field.accessibilityLabel
            // The lists and the data map are new containers, but their elements are the same
            // objects as the original's; decorations, action and layout are shared references
            // outright.
            copy.params = ArrayList(field.params)
            copy.options = ArrayList(field.options)
            copy.links = ArrayList(field.links)
            copy.data = HashMap(field.data)
            copy.decorations = field.decorations
            copy.action = field.action
            copy.layout = field.layout
            copy.fieldLayouts = ArrayList(field.fieldLayouts)
            // Padding gets its own instance, so changing the copy's insets leaves the original's
            // as they are.
            copy.padding = com.gardafen.members.sdk.views.Padding(field.padding.left, field.padding.top, field.padding.right, field.padding.bottom)
            copy.isFooter = field.isFooter
            copy.screen = field.screen
        }
    }
}
