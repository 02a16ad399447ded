package com.gardafen.members.sdk.views.chat

import app.colors.ColorManager
import app.screen.BaseScreen
import chat.ChatMessage
import com.gardafen.members.sdk.data.FormField

/** A view inside a chat bubble that shows part of a message, such as its attachment. */
interface ChatFieldBinder {

    /** Shows the message of the field; [outgoing] is true for the member's own messages. */
    fun bind(
        field: FormField,
        chatMessage: ChatMessage,
        outgoing: Boolean,
        controller: BaseScreen,
        colorManager: ColorManager
    )

    /** Gives the view the sender's name and the time the message was sent, for accessibility. */
    fun setSenderAndTime(userName: String?, timeString: String?)
}
