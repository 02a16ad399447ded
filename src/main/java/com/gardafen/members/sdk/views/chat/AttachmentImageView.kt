/*
 * A chat bubble showing image attachments as one main image plus a two-slot grid, with a
 * description line and a footer beneath. bind finds the views, styles the card for the message
 * direction, binds images according to their count, sets the description and wires a click on the
 * image group. setSenderAndTime then installs accessibility delegates on the group and on the
 * description, reading chatMessage and llImagesGroup, which are assigned only in bind.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.content.ContextCompat
import app.accessibility2.AttachmentAccessibility
import app.accessibility2.MessageAccessibility
import app.attachment.AppFonts
import app.attachment.DimensionUtils
import app.screen.BaseScreen
import app.util.ActionHelper
import app.util.ColorParser
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CardView
import chat.Attachment
import chat.ChatMessage
import app.theme.ColorName
import app.colors.ColorManager
import images.ImageLoader
import events.ScreenEvent as EventType

@SuppressLint("ViewConstructor")
class AttachmentImageView : LinearLayout, ChatFieldBinder {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.chat_item_attachment_image, this)
    }

    /**
     * Nullable because the layout may not contain the view; every use is null-safe.
     */
    private var imageDescriptionView: TextView? = null
    private lateinit var chatMessage: ChatMessage
    private lateinit var controller: BaseScreen
    /**
     * Assigned in bind; applyCardStyle and setSenderAndTime both need it.
     */
    private lateinit var llImagesGroup: LinearLayout

    /**
     * The field's action runs before the click event is sent, and both receive the field passed to
     * bind.
     */
    private fun onImageGroupClicked(controller: BaseScreen, data: FormField, v: View) {
        // perform the field's action first
        controller.performAction(data.action, data)

        // then send the click event
        controller.sendEvent(EventType.ON_CLICK_EVENT, ActionHelper.createEventData(data))
    }

    private fun createGroupAccessibilityInfo(userName: String?, time: String?): AttachmentAccessibility {
        val attachments = chatMessage.attachmentData ?: arrayOf<Attachment>()
        return AttachmentAccessibility(llImagesGroup, userName, attachments, time)
    }

    /**
     * Returns null when the attachment has no url; otherwise it returns the result of
     * ImageLoader.load.
     */
    private fun openImage(image: ImageView, attachment: Attachment): Unit? {
        val url: String? = attachment.url
        return if (url != null) {
            ImageLoader.load(controller.mainAct, url, image, null, false)
        } else null
    }

    @SuppressLint("DefaultLocale")
    private fun bindImageView(imageView: ImageView, attachment: Attachment?): Any? {
        return if (attachment != null) {
            // configure ImageView depending on attachment type
            if (attachment.type == "document") {
                ColorParser.styleDocument(imageView, attachment)

                imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.colorBackgroundTDPlus))
                val pad = DimensionUtils.getDimensionPixels(imageView.context, R.dimen.chat_document_padding)
                imageView.setPadding(pad, pad, pad, pad)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView
            } else {
                openImage(imageView, attachment)
            }
        } else null
    }

    private fun bindImages(attachments: Array<Attachment>?): Any? {
        if (attachments == null) return null
        val gridParent = findViewById<ViewGroup>(R.id.twoUpGrid)!!
        val ivAttachmentImage = findViewById<ImageView>(R.id.image1)!!
        val ivBottomSmall = findViewById<ImageView>(R.id.image2)!!
        val ivTopSmall = findViewById<ImageView>(R.id.image3)!!

        val count = attachments.size
        // With one attachment the grid is hidden. With two, image1 and image3 are used and image2
        // is hidden. Otherwise the grid width is capped and the first three attachments go to
        // image1, image3 and image2; any further attachments are not shown.
        return when (count) {
            1 -> {
                gridParent.visibility = View.GONE
                bindImageView(ivAttachmentImage, attachments[0])
            }
            2 -> {
                ivBottomSmall.visibility = View.GONE
                bindImageView(ivAttachmentImage, attachments[0])
                bindImageView(ivTopSmall, attachments[1])
            }
            else -> {
                // set grid maximum width
                val params = gridParent.layoutParams
                params.width = DimensionUtils.getDimensionPixels(context, R.dimen.chat_attachment_grid_max_width)
                gridParent.layoutParams = params
                bindImageView(ivAttachmentImage, attachments[0])
                bindImageView(ivTopSmall, attachments[1])
                bindImageView(ivBottomSmall, attachments[2])
            }
        }
    }

    private fun applyCardStyle(isOutgoing: Boolean, bgColor: Int) {
        // The card background takes the colour passed in from bind.
        val card: CardView? = findViewById(R.id.imageBlob)
        card?.setBackgroundColor(bgColor)

        // show the footer row
        findViewById<View>(R.id.bubble_footer)!!.visibility = View.VISIBLE

        if (isOutgoing) {
            // bringChildToFront moves the grid to the last child position in llImagesGroup, so the
            // main image comes before it for outgoing messages.
            llImagesGroup.bringChildToFront(findViewById<View>(R.id.twoUpGrid)!!)
            val image1: ImageView = findViewById<ImageView>(R.id.image1)!!
            val params = image1.layoutParams as LayoutParams
            params.marginStart = 0
            // For outgoing messages, the gap to the grid moves from the main image's start side to
            // its end side.
            params.marginEnd = DimensionUtils.getDimensionPixels(context, R.dimen.chat_attachment_padding)
            image1.layoutParams = params
        }
    }

    private fun setImageDescription(description: String) {
        imageDescriptionView?.let { view ->
            FontUtils.setFont(view, AppFonts.regularFont())
            view.text = description
        }
    }

    override fun bind(field: FormField, chatMessage: ChatMessage, isOutgoing: Boolean,
                      controller: BaseScreen,
                      colorManager: ColorManager) {
        this.controller = controller
        this.chatMessage = chatMessage
        val images = chatMessage.attachmentData
        // This must be assigned before applyCardStyle, which reads it on the outgoing path.
        llImagesGroup = findViewById<LinearLayout>(R.id.llImagesGroup)!!

        imageDescriptionView = findViewById(R.id.imageDescriptionView)
        applyCardStyle(isOutgoing, colorManager.colorFor(ColorName.BACKGROUND))
        bindImages(images)
        setImageDescription(ChatMessageDescriptions.getMessageDescription(this, chatMessage.data))
        imageDescriptionView?.setTextColor(colorManager.colorFor(ColorName.TEXT))

        // The click goes to the whole image group, not to each image, and passes the field rather
        // than an individual attachment.
        llImagesGroup.setOnClickListener { v -> onImageGroupClicked(controller, field, v) }
    }


    override fun setSenderAndTime(userName: String?, timeString: String?) {
        // The group's delegate lists every attachment of the message with the sender and time.
        ViewCompat.setAccessibilityDelegate(llImagesGroup, createGroupAccessibilityInfo(userName, timeString))

        var title: String? = chatMessage.data.field.text

        // drop the title if it repeats the attachment description
        val description = chatMessage.attachmentData?.firstOrNull()?.description?.trim()?.toString()
        // Comparison is done on trimmed text, so a title " Beach " against the description "Beach"
        // is dropped. When both are null they also match, and the title stays null.
        if (title?.trim()?.toString() == description) {
            title = null
        }

        imageDescriptionView?.let { textView ->
            if (!title.isNullOrEmpty()) {
                textView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
                ViewCompat.setAccessibilityDelegate(textView, MessageAccessibility(textView, title, userName, sentAt = timeString))
            } else {
                textView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
    }
}
