/*
 * Reuses the image bubble's whole binding path and changes only the view it builds. The document
 * view therefore receives the same field, message, direction, sender and time.
 */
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
) : ImageChatFieldView(context, field, colorManager, controller) {

    /**
     * Built with no XML attributes.
     */
    override fun createAttachment(): ChatFieldBinder = AttachmentDocumentView(context, null)
}
