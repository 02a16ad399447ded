/*
 * Turns a message bubble into an attachment bubble. After the base binding runs, it hides the text
 * view, shows the content container and fills it with the attachment view that createAttachment
 * returns.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.colors.ColorManager
import app.screen.BaseScreen
import com.gardafen.members.sdk.data.FormField
import res.IdRes

/**
 * A message bubble whose content is an image attachment (or several): the bubble shows an
 * [AttachmentImageView] preview instead of message text. [DocumentChatFieldView] shows a document
 * the same way.
 */
@SuppressLint("ViewConstructor")
open class ImageChatFieldView(
    context: Context,
    field: FormField,
    colorManager: ColorManager,
    controller: BaseScreen
) : BaseChatFieldView(context, field, colorManager, controller) {

    /** The attachment view the bubble shows (made while the bubble is built). */
    protected open fun createAttachment(): ChatFieldBinder = AttachmentImageView(context, null)

    override fun bindContent() {
        super.bindContent()
        // If the bubble's layout has no content container, nothing more is done and the bubble
        // keeps its base binding.
        val content = findViewById<ViewGroup>(IdRes.messagingBubbleContent) ?: return
        content.visibility = View.VISIBLE
        findViewById<View>(IdRes.messagingBubbleText)?.visibility = View.GONE
        val binder = createAttachment()
        binder.bind(field, getChatMessage(), isUserMessage, controller, colorManager)
        // The time is read from the timestamp view's current text; a missing name or time is
        // passed on as null.
        binder.setSenderAndTime(messageParticipant?.name, tvTimestamp?.text?.toString())
        // Index 0 puts the attachment before any other child of the container; the cast requires
        // every binder to be a View.
        content.addView(binder as View, 0)
    }
}
