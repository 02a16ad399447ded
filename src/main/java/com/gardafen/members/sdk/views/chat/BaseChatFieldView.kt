package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.AppFonts
import app.attachment.formatRelativeString
import app.colors.ColorManager
import app.screen.BaseScreen
import app.theme.ColorName
import chat.ChatMessage
import chat.ChatParticipant
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdAvatarInitials
import display.dp
import images.ImageCallback
import images.ImageLoader
import res.IdRes
import util.getDrawableIdByName

/**
 * A message bubble of a message room drawn from a form field: the sender's avatar beside a
 * content column (the bubble, hidden until a subclass binds it, with the message text) and the
 * time the message was sent beneath. The member's own messages (TDFieldOptionRight) sit at the
 * end without an avatar. The views are made in [bindContent], which runs on construction.
 */
@SuppressLint("ViewConstructor")
abstract class BaseChatFieldView(
    context: Context,
    val field: FormField,
    val colorManager: ColorManager,
    val controller: BaseScreen
) : FrameLayout(context), ChatFieldHost {

    private val message: ChatMessage = ChatMessage.fromField(field)

    /** The sender, once [setAvatarImage] was given one. */
    var messageParticipant: ChatParticipant? = null
        private set

    /** The time row under the bubble; null until bound. */
    var tvTimestamp: TextView? = null
        private set

    private var avatarRoot: FrameLayout? = null
    private var avatarImage: ImageView? = null
    private var avatarInitials: TdAvatarInitials? = null

    /** True for the member's own messages, drawn at the end. */
    val isUserMessage: Boolean
        get() = this.field.params.contains("TDFieldOptionRight")

    init {
        bindContent()
        field.view = this
    }

    override fun getChatMessage(): ChatMessage = message

    override fun getViewField(): FormField = field

    /** Builds the bubble's views: avatar, content (hidden), message text and timestamp. */
    protected open fun bindContent() {
        removeAllViews()
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isUserMessage) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
            setPadding(8.dp, 4.dp, 8.dp, 4.dp)
        }

        val avatarSize = 32.dp
        val avatar = FrameLayout(context).apply {
            id = IdRes.messagingBubbleAvatarRoot
            layoutParams = LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
                marginEnd = 8.dp
                bottomMargin = 20.dp
            }
            // The member's own messages carry no avatar.
            visibility = if (isUserMessage) View.GONE else View.VISIBLE
        }
        avatarRoot = avatar
        row.addView(avatar)

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (isUserMessage) Gravity.END else Gravity.START
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        val content = LinearLayout(context).apply {
            id = IdRes.messagingBubbleContent
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val textView = TextView(context).apply {
            id = IdRes.messagingBubbleText
            setPadding(12.dp, 8.dp, 12.dp, 8.dp)
        }
        content.addView(textView)
        column.addView(content)

        val timestamp = TextView(context).apply {
            text = message.data.timestamp?.let { formatRelativeString(it) }
            setTextColor(colorManager.colorFor(ColorName.TIMESTAMP))
            setPadding(4.dp, 2.dp, 4.dp, 0)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        FontUtils.setFont(timestamp, AppFonts.regularFontCustomSize())
        tvTimestamp = timestamp
        column.addView(timestamp)

        row.addView(column)
        addView(row)
    }

    /** Applies the current fonts again (after the member changed the text size). */
    open fun refresh() {
        tvTimestamp?.let { FontUtils.setFont(it, AppFonts.regularFontCustomSize()) }
    }

    /** Shows the sender's picture, or the initials of its name when it has none or it fails to load. */
    override fun setAvatarImage(participant: ChatParticipant?) {
        messageParticipant = participant
        val url = participant?.avatarUrl
        if (url != null && url.isNotEmpty() && url != "null") {
            ImageLoader.load(context, url, ensureAvatarImage(), object : ImageCallback {
                override fun onLoaded(bitmap: Bitmap) {
                    avatarInitials?.visibility = View.GONE
                }

                override fun onError() {
                    showInitials(participant)
                }
            }, false)
        } else {
            showInitials(participant)
        }
    }

    /** Shows a bundled drawable as the avatar. */
    override fun setAvatarImage(fileName: String) {
        ensureAvatarImage().setImageResource(getDrawableIdByName(context, fileName))
        avatarInitials?.visibility = View.GONE
    }

    private fun ensureAvatarImage(): ImageView =
        avatarImage ?: ImageView(context).also { image ->
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            avatarRoot?.addView(image)
            avatarImage = image
        }

    private fun showInitials(participant: ChatParticipant?) {
        val initials = avatarInitials ?: TdAvatarInitials(context, null).also { view ->
            view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            avatarRoot?.addView(view)
            avatarInitials = view
        }
        initials.setColorManager(TdAvatarInitials.AvatarStyle.create(context, participant, field))
        initials.initials = participant?.name
        initials.visibility = View.VISIBLE
        avatarImage?.visibility = View.GONE
    }
}
