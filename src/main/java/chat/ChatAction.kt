/*
 * Holds one action button of a chat message. fromJsonOrNull reads the title, the parsed action and
 * the event-state array into constructor values. The styling keys are read from rawData again on
 * each access, and the getters check has() so that an absent key yields null rather than
 * optString's empty string or optBoolean's false.
 */
package chat

import app.attachment.ActionParser
import com.gardafen.members.sdk.data.FieldAction
import org.json.JSONArray
import org.json.JSONObject

/**
 * An action button of a chat message: its title, the action it runs and the event states it
 * sends when clicked. JSON keys: "title", "action", "actionEventStates", "actionText" (the
 * button's text), "textColor", "actionTextColor" and "isEnabled".
 */
class ChatAction(
    val title: String,
    val action: FieldAction?,
    val actionEventStates: JSONArray?,
    val rawData: JSONObject
) {
    /** The text of the button; null when the JSON has none. */
    val actionText: String? get() = rawData.optString("actionText").takeIf { rawData.has("actionText") }

    /** Color of the title text, as the server writes it; null when missing. */
    val textColor: String? get() = rawData.optString("textColor").takeIf { rawData.has("textColor") }

    /** Color of the button text, as the server writes it; null when missing. */
    val actionTextColor: String? get() = rawData.optString("actionTextColor").takeIf { rawData.has("actionTextColor") }

    /** Whether the button may be clicked; null when the server does not say. */
    val isEnabled: Boolean? get() = if (rawData.has("isEnabled")) rawData.optBoolean("isEnabled") else null

    companion object {
        /** The action of a JSON object, or null when there is no object. */
        @JvmStatic
        fun fromJsonOrNull(json: JSONObject?): ChatAction? {
            if (json == null) return null
            // The title is empty, and action and actionEventStates are null, when their keys are
            // missing or hold another type; the JSON object itself is kept as rawData, not copied.
            return ChatAction(
                title = json.optString("title"),
                action = json.optJSONObject("action")?.let { ActionParser.parse(it) },
                actionEventStates = json.optJSONArray("actionEventStates"),
                rawData = json
            )
        }
    }
}
