package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import app.colors.ColorManager
import app.screen.BaseScreen
import com.gardafen.members.sdk.data.FormField

/**
 * A message bubble whose only content is one document attachment: the bubble shows an
 * [AttachmentDocumentView] (icon, description, extension and size) instead of message text.
 */
@SuppressLint("ViewConstructor")
class DocumentChatFieldView(
    context: Context,
    field: FormField,
    colorManager: ColorManager,
    controller: BaseScreen
) : BaseChatFieldView(context, field, colorManager, controller) {

    override fun bindContent() {
        super.bindContent()
        showAttachment(this, AttachmentDocumentView(context, null))
    }
}

/**
 * Puts [binder] into the bubble of [view] in place of the message text and binds it to the
 * view's message; shared by the attachment bubbles.
 */
internal fun showAttachment(view: BaseChatFieldView, binder: ChatFieldBinder) {
    val content = view.findViewById<android.view.ViewGroup>(res.IdRes.messagingBubbleContent) ?: return
    content.visibility = android.view.View.VISIBLE
    view.findViewById<android.view.View>(res.IdRes.messagingBubbleText)?.visibility = android.view.View.GONE
    binder.bind(view.field, view.getChatMessage(), view.isUserMessage, view.controller, view.colorManager)
    binder.setSenderAndTime(view.messageParticipant?.name, view.tvTimestamp?.text?.toString())
    content.addView(binder as android.view.View, 0)
}
