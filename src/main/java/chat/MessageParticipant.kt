/*
 * Parses one message-room membership record from JSON. It nests a ChatParticipant, built by
 * ChatParticipant.fromJson, when the record carries a participant object.
 */
package chat

import org.json.JSONObject
import app.json.JsonDeserializer

/** A participant of a message room. */
internal data class MessageParticipant(
    val messageParticipantId: Int,
    val messageRoomId: Int,
    val participantType: String,
    val participant: ChatParticipant?,
    val isActive: Boolean
) {

    companion object Factory : JsonDeserializer<MessageParticipant> {
        private const val MESSAGE_PARTICIPANT_ID_KEY = "message_participant_id"
        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        private const val PARTICIPANT_TYPE_KEY = "participant_type"
        private const val PARTICIPANT_KEY = "participant"
        private const val IS_ACTIVE_KEY = "is_active"

        /**
         * Missing keys take the org.json defaults: 0 for both ids, an empty participantType and
         * false for isActive. participant is null when its key is absent or does not hold an
         * object.
         */
        override fun fromJson(rawData: JSONObject): MessageParticipant {
            return MessageParticipant(
                messageParticipantId = rawData.optInt(MESSAGE_PARTICIPANT_ID_KEY),
                messageRoomId = rawData.optInt(MESSAGE_ROOM_ID_KEY),
                participantType = rawData.optString(PARTICIPANT_TYPE_KEY),
                participant = rawData.optJSONObject(PARTICIPANT_KEY)
                    ?.let { ChatParticipant.fromJson(it) },
                isActive = rawData.optBoolean(IS_ACTIVE_KEY),
            )
        }
    }
}
