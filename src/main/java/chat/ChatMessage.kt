/*
 * Exposes a chat message through read-only properties, each of which reads the ChatMessageData
 * built from the form field on every access. The private constructor makes fromField the only way
 * to create one.
 */
package chat

import com.gardafen.members.sdk.data.FormField

/** A message of a chat room, read from the form field that draws its bubble. */
class ChatMessage private constructor(internal val data: ChatMessageData) {

    /** Server ID of the message; bubbles showing the same ID show the same message. */
    val messageId: Int? get() = data.messageId

    /** ID of the participant that sent the message, if known. */
    val participantId: String? get() = data.participantId

    /** Palette ID of the message's bubble, empty when missing. */
    val paletteId: String get() = data.paletteId

    /** The message's attachments, or null when it has none. */
    val attachmentData: Array<Attachment>? get() = data.attachmentData

    companion object Factory {
        @JvmStatic
        fun fromField(field: FormField): ChatMessage = ChatMessage(ChatMessageData(field))
    }
}
