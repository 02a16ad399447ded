package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import app.colors.ColorManager
import app.screen.BaseScreen
import com.gardafen.members.sdk.data.FormField

/**
 * A message bubble whose content is an image attachment (or several): the bubble shows an
 * [AttachmentImageView] preview instead of message text.
 */
@SuppressLint("ViewConstructor")
class ImageChatFieldView(
    context: Context,
    field: FormField,
    colorManager: ColorManager,
    controller: BaseScreen
) : BaseChatFieldView(context, field, colorManager, controller) {

    override fun bindContent() {
        super.bindContent()
        showAttachment(this, AttachmentImageView(context, null))
    }
}
