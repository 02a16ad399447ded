package chat

import app.attachment.ActionParser
import com.gardafen.members.sdk.data.FieldAction
import org.json.JSONArray
import org.json.JSONObject

/**
 * An action button of a chat message: its title, the action it runs and the event states it
 * sends when clicked. JSON keys: "title", "action", "actionEventStates".
 */
class ChatAction(
    val title: String,
    val action: FieldAction?,
    val actionEventStates: JSONArray?,
    val rawData: JSONObject
) {
    companion object {
        /** The action of a JSON object, or null when there is no object. */
        @JvmStatic
        fun fromJsonOrNull(json: JSONObject?): ChatAction? {
            if (json == null) return null
            return ChatAction(
                title = json.optString("title"),
                action = json.optJSONObject("action")?.let { ActionParser.parse(it) },
                actionEventStates = json.optJSONArray("actionEventStates"),
                rawData = json
            )
        }
    }
}
