/*
 * Models one chat participant and builds it from a JSON object through the companion's fromJson,
 * which implements JsonDeserializer. The companion also holds the key names and a fixed
 * participant used for automatic responses.
 */
package chat

import org.json.JSONObject
import app.json.JsonDeserializer
import util.i18n

/** A participant of a chat. */
data class ChatParticipant(
    val id: String,
    val avatarUrl: String?,
    val name: String,
    val type: String,
    val avatarColor: String?,
    val avatarTextColor: String?,
    val title: String? = null,
    val salutation: String? = null
) {

    /**
     * In fromJson only avatarUrl and salutation can come out null; the other string fields fall
     * back to an empty string when their key is missing.
     */
    companion object Factory : JsonDeserializer<ChatParticipant> {
        const val AVATAR_COLOR_KEY = "avatar_color"
        const val AVATAR_TEXT_COLOR_KEY = "avatar_text_color"
        const val SYSTEM_USER_TYPE = "SystemUser"
        private const val PARTICIPANT_TITLE_KEY = "participant_title"
        private const val SALUTATION_KEY = "salutation"

        /**
         * Created once with the companion, so its name comes from the i18n lookup at that moment,
         * and a null lookup gives an empty name. Its empty id never matches a parsed id, because
         * fromJson always yields a decimal integer string.
         */
        val AUTO_RESPONSE_PARTICIPANT = ChatParticipant(
            id = "",
            avatarUrl = null,
            name = i18n("System").orEmpty(),
            type = "",
            avatarColor = null,
            avatarTextColor = null
        )

        /**
         * A missing participantId becomes the string "-1"; a missing imageUrl becomes null.
         */
        override fun fromJson(rawData: JSONObject) = ChatParticipant(
            id = rawData.optInt("participantId", -1).toString(),
            avatarUrl = rawData.opt("imageUrl") as? String,
            name = rawData.optString("name"),
            type = rawData.optString("type"),
            avatarColor = rawData.optString(AVATAR_COLOR_KEY),
            avatarTextColor = rawData.optString(AVATAR_TEXT_COLOR_KEY),
            title = rawData.optString(PARTICIPANT_TITLE_KEY),
            salutation = rawData.opt(SALUTATION_KEY) as? String
        )
    }
}
