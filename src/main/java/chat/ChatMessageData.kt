package chat

import com.gardafen.members.sdk.data.FormField
import formfield.dataValue
import formfield.jsonData
import org.json.JSONArray
import org.json.JSONObject
import util.attachmentsJson

/** Data specific to a [FormField] of a chat message. */
internal data class ChatMessageData(val field: FormField) {

    val timestamp = field.dataValue<String>(BUBBLE_TIMESTAMP_KEY)
    /**
     * A missing or non-boolean flag counts as not the first unread message.
     */
    val isFirstUnread = field.dataValue<Boolean>(IS_FIRST_UNREAD_KEY) ?: false

    /** Palette ID of this message's bubble, empty when missing or not a string. */
    val paletteId: String = (field.dataValue<Any>(PALETTE_ID_KEY) as? String).orEmpty()

    /** ID of the participant that sent this message, if known. */
    val participantId: String?
        get() {
            // A top-level participantId takes precedence over the nested participant object.
            val v = this.field.dataValue<Int?>(PARTICIPANT_ID_KEY)
            if (v != null) return v.toString()

            // The key is checked first so an absent participant yields null, while a present
            // non-object value also yields null through optJSONObject.
            if (this.field.jsonData()?.has(PARTICIPANT_KEY) != true) return null
            val participant = this.field.jsonData()?.optJSONObject(PARTICIPANT_KEY)
            // getInt throws when the participant object lacks an integer participantId, so a
            // malformed nested object fails instead of returning null.
            return participant?.getInt(PARTICIPANT_ID_KEY)?.toString()
        }

    /** Server ID of this message, read from `message_id` or else `messageId`. */
    val messageId: Int?
        get() = this.field.dataValue<Any>("message_id") as? Int ?: this.field.dataValue<Any>("messageId") as? Int

    /** Actions of this field, read from the key `actions`. */
    val actionsData: List<ChatAction>?
        get() = (this.field.dataValue<Any>("actions") as? JSONArray)?.let { array ->
            (0 until array.length()).mapNotNull { ChatAction.fromJsonOrNull(array.optJSONObject(it)) }
        }

    /** Attachments of this message, given either as a single object or as a non-empty array. */
    val attachmentData: Array<Attachment>?
        get () {
            val payload = this.field.attachmentsJson()

            return when (payload) {
                is JSONObject -> arrayOf(Attachment(payload))
                is JSONArray -> {
                    // An empty array is reported as null, so callers never see an empty attachment
                    // array.
                    if (payload.length() > 0)
                        (0 until payload.length()).map { Attachment(payload.optJSONObject(it)) }.toTypedArray()
                    else null
                }
                else -> null
            }
        }

    companion object {
        const val BUBBLE_TIMESTAMP_KEY = "bubbleTimestamp"
        const val BUBBLE_TIMESTAMP_COLOR_KEY = "timestampLabelColor"
        const val PALETTE_ID_KEY = "paletteId"
        const val IS_FIRST_UNREAD_KEY = "isFirstUnread"

        const val PARTICIPANT_KEY = "participant"
        const val PARTICIPANT_ID_KEY = "participantId"
    }
}
