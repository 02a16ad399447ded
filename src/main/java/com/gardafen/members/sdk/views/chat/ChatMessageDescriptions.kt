/*
 * Builds one line of text for a chat message by trying its attachment and text fields in turn and
 * skipping any that are null or blank.
 */
package com.gardafen.members.sdk.views.chat

import android.view.View
import app.util.Strings
import chat.ChatMessageData

/** Texts that describe a chat message, shown beside its attachment and read out by accessibility. */
internal object ChatMessageDescriptions {

    /**
     * The first attachment's description, else its display name, else the message text, else
     * "Attachment".
     */
    @JvmStatic
    fun getMessageDescription(view: View, data: ChatMessageData): String {
        // Only the first attachment counts; an empty or missing list leaves it null, so the
        // message text is tried next.
        val attachment = data.attachmentData?.firstOrNull()
        return attachment?.description?.takeIf { it.isNotBlank() }
            ?: attachment?.displayName?.takeIf { it.isNotBlank() }
            ?: data.field.text?.takeIf { it.isNotBlank() }
            ?: Strings.localize("Attachment")
    }
}
