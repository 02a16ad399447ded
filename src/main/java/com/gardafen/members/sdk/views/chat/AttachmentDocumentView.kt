/*
 * A chat bubble row that shows a document icon beside a two-line description: the message text,
 * then the first attachment's extension and, when positive, its size. bind stores the message and
 * its direction, fills and colours the text, adds the icon on the side that matches the direction,
 * and wires a click that runs the first attachment's action. setSenderAndTime builds an
 * accessibility delegate from chatMessage, so it relies on bind having run first.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import app.accessibility2.SenderAttachmentAccessibility
import app.attachment.AppFonts
import app.screen.BaseScreen
import app.util.ColorParser
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TDTextView
import chat.Attachment
import chat.ChatMessage
import app.theme.ColorName
import app.colors.ColorManager

@SuppressLint("ViewConstructor")
class AttachmentDocumentView : LinearLayout, ChatFieldBinder {
    /**
     * The lookup is lazy so that it runs after the constructor has inflated the layout; !! throws
     * if the layout has no such view.
     */
    private val descriptionTextView: TDTextView by lazy { this.findViewById<TDTextView>(R.id.labelTextView)!! }
    /**
     * Set in bind; any earlier read throws UninitializedPropertyAccessException.
     */
    private lateinit var chatMessage: ChatMessage
    private lateinit var data: FormField
    private var isOutgoing = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.chat_item_generic_attachment, this)

        // display attachment icon and description on a single row
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // Only the horizontal padding is replaced; the top and bottom padding are kept.
        val pad = resources.getDimension(R.dimen.chat_bubble_padding_inner).toInt()
        setPadding(pad, paddingTop, pad, paddingBottom)
    }

    /**
     * For example, "Report" with extension "pdf" and 2048 bytes yields "Report", a newline, then
     * "pdf | " followed by ColorParser's formatted size.
     */
    private fun buildDescription(description: String): String {
        val ext = chatMessage.attachmentData?.get(0)?.attachmentExtension
        val fileSize = chatMessage.attachmentData?.get(0)?.fileSizeBytes?.toInt()

        val s = StringBuilder()
        s.append(description)
        s.append("\n")
        s.append(ext)
        // The size part is left out when the size is missing or zero.
        if (fileSize != null && fileSize > 0) {
            s.append(" | ")
            s.append(ColorParser.formatFileSize(fileSize))
        }

        return s.toString()
    }

    private fun addAttachmentIcon() {
        val iconView = ImageView(context)
        // This dimension serves only as the margin between the icon and the text, not as the
        // icon's size.
        val iconSize = resources.getDimensionPixelSize(R.dimen.chat_bubble_padding_inner)

        iconView.setImageResource(R.drawable.ic_document)
        val p = resources.getDimensionPixelSize(R.dimen.chat_message_top_section_padding)
        iconView.setPadding(p, p, p, p)
        iconView.setBackgroundResource(R.drawable.rounded_chat_attachment_icon)
        val layoutParams: LinearLayout.LayoutParams =
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Outgoing messages put the icon first with an end margin; incoming messages append it
        // after the text with a start margin.
        val index = if (isOutgoing) {
            layoutParams.marginEnd = iconSize
            0
        } else {
            layoutParams.marginStart = iconSize
            childCount
        }

        iconView.layoutParams = layoutParams
        addView(iconView, index)
    }

    private fun createAccessibilityInfo(userName: String?, timeString: String?): SenderAttachmentAccessibility {
        val msgAccess = ChatMessageDescriptions.getMessageDescription(this, chatMessage.data)
        val attachments = chatMessage.attachmentData ?: arrayOf<Attachment>()
        return SenderAttachmentAccessibility(this, userName, msgAccess, attachments, timeString)
    }

    private fun setOtherDescription(description: String) {
        FontUtils.setFont(descriptionTextView, AppFonts.regularFont())
        descriptionTextView.text = buildDescription(description)
    }

    override fun bind(field: FormField,
                      chatMessage: ChatMessage,
                      outgoing: Boolean,
                      controller: BaseScreen,
                      colorManager: ColorManager) {

        this.data = field
        this.chatMessage = chatMessage
        // isOutgoing must be set before addAttachmentIcon, which reads it to pick the side.
        isOutgoing = outgoing
        setOtherDescription(ChatMessageDescriptions.getMessageDescription(this, chatMessage.data))
        descriptionTextView.setTextColor(colorManager.colorFor(ColorName.TEXT))

        addAttachmentIcon()

        setOnClickListener { view -> onAttachmentClicked(controller, chatMessage, view) }
    }


    override fun setSenderAndTime(userName: String?, timeString: String?) {
        // The row is made important so that the delegate's description is announced for the whole
        // bubble.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, createAccessibilityInfo(userName, timeString))
    }

    private fun onAttachmentClicked(controller: BaseScreen, message: ChatMessage, view: View) {
        // Only the first attachment's action is used; with no attachments, performAction receives
        // null.
        val attachment = message.attachmentData?.get(0)
        val action = attachment?.action
        controller.performAction(action, null)
    }
}
