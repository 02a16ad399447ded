/*
 * Shows a chat bubble with a sender avatar, colors and a formatted timestamp, building on
 * ChatBubbleView. The lateinit chatMessage and colorManager are set only in initialize(), so
 * getChatMessage and the color getters throw if they run before it. The avatar is loaded from the
 * participant's URL. When there is no URL or loading fails, it falls back to an initials view that
 * is created once and then reused. getTimestampPattern() drives the timestamp text, which is used
 * both for the accessibility helper at construction and in setMessageRoomTimestamp.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import chat.ChatMessage
import chat.ChatParticipant
import app.colors.ColorManager
import app.colors.DefaultColorManagerFactory
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.ChatBubbleView
import com.gardafen.members.sdk.views.TdAvatarInitials
import app.attachment.parseDateOrNull
import android.graphics.Bitmap
import images.ImageCallback
import display.dp
import palette.getPalette
import app.screen.BaseScreen
import app.theme.ColorName
import util.getDrawableIdByName

@SuppressLint("ViewConstructor")
class AvatarMessageView(
  mainActivity: MainActivity,
  field: FormField,
  controller: BaseScreen
) : ChatBubbleView(mainActivity, field, controller), ChatFieldHost {

  private lateinit var chatMessage: ChatMessage
  private lateinit var colorManager: ColorManager
  private var avatarInitials: TdAvatarInitials? = null

  init {
    // Runs after the superclass is constructed, so it reads whatever text timestampView holds at
    // that moment.
    accessibilityHelper.updateTimestamp(getTimestampText())
  }

  /**
   * Parses the current timestamp label with getTimestampPattern() and passes on parseDateOrNull's
   * result unchanged, including null.
   */
  private fun getTimestampText(): String? {
    return parseDateOrNull(
      timestampView.text.toString(),
      getTimestampPattern()
    )
  }

  override fun initialize() {
    chatMessage = ChatMessage.fromField(field)
    colorManager =
      DefaultColorManagerFactory.createDefaultColorManager(context, palette = getPalette(field))
  }

  override fun setAvatarImage(user: ChatParticipant?) {
    val avatarUrl = user?.avatarUrl
    // The literal string "null" counts as no URL, so both null and "null" go straight to initials.
    if (avatarUrl != null && avatarUrl != "null") {
      loadRemoteImage(avatarUrl,
        object : ImageCallback {
          // Nothing happens here on success; only the error path changes the view, by switching to
          // initials.
          override fun onLoaded(bitmap: Bitmap) {}
          override fun onError() = showInitials(user)
        },
        false
      )
    } else {
      showInitials(user)
    }
    // Runs on every call and in both branches, without waiting for the remote load to finish.
    updateAvatarMargins()
  }

  override fun setAvatarImage(fileName: String) {
    // Looks up the drawable by its resource name, not by its id.
    iconView.setLocalImage(getDrawableIdByName(context, fileName))
  }

  private fun updateAvatarMargins() {
    iconParams.apply {
      bottomMargin = ChatBubbleView.getIconMargin()
    }
    iconView.layoutParams = iconParams
  }

  /**
   * Stores the view in avatarInitials before adding it, so later showInitials calls reuse it
   * instead of adding a second one. It shares the same iconParams instance as iconView.
   */
  private fun createAvatarInitials(user: ChatParticipant?): TdAvatarInitials {
    return TdAvatarInitials(context, null).also { initials ->
      avatarInitials = initials
      initials.layoutParams = iconParams
      initials.setColorManager(
        TdAvatarInitials.AvatarStyle.create(
          context,
          user,
          field
        )
      )
      addView(avatarInitials)
    }
  }

  private fun showInitials(user: ChatParticipant?) {
    // Only the first call's user styles the initials view; later calls just replace its text.
    val avatarInitials = avatarInitials?: createAvatarInitials(user)
    avatarInitials.initials = user?.name
    // INVISIBLE keeps the icon's layout space, unlike GONE.
    iconView.visibility = View.INVISIBLE
  }

  override fun getTimestampKey(): String {
    return "bubbleTimestamp"
  }

  override fun getTimestampColorKey(): String {
    return "timestampLabelColor"
  }

  override fun getTimestampPattern(): String {
    return "YYYY-MM-dd'T'HH:mm:ssZ"
  }

  override fun getBubbleColor(): Int {
    val color = colorManager.colorFor(ColorName.BACKGROUND)
    // A palette color wins unless it equals the undefined sentinel, in which case the superclass
    // default is used. The text and timestamp colors follow the same rule.
    return if (color == ColorManager.ColorDefaults.undefinedColor()) {
      super.getBubbleColor()
    } else {
      color
    }
  }

  override fun getChatMessage(): ChatMessage {
    return chatMessage
  }

  override fun getViewField(): FormField {
    return field
  }

  override fun getTextColor(): Int {
    val color = colorManager.colorFor(ColorName.TEXT)
    return if (color == ColorManager.ColorDefaults.undefinedColor()) {
      super.getTextColor()
    } else {
      color
    }
  }

  override fun getTimestampTextColor(): Int {
    val color = colorManager.colorFor(ColorName.TIMESTAMP)
    return if (color == ColorManager.ColorDefaults.undefinedColor()) {
      super.getTimestampTextColor()
    } else {
      color
    }
  }

  override fun getTimestampLabelMargin(): Int {
    return 0
  }

  override fun getTimestampLabelMarginTop(): Int {
    return 16.dp
  }

  override fun getTimestampLabelMarginBottom(): Int {
    return 0
  }

  override fun getBubbleFrameBottom(): Float {
    // This is the message top margin plus the measured message height plus the icon margin. For
    // example, 8 + 120 + 4 gives 132f. It is only meaningful after messageView has been measured.
    return (messageParams.topMargin + messageView.measuredHeight + ChatBubbleView.getIconMargin()).toFloat()
  }

  fun setMessageRoomTimestamp(visible: Boolean= true) {
    if(!visible) {
      // Hiding keeps the timestamp's space. Showing again reformats the text and makes it visible.
      timestampView.visibility = INVISIBLE
    }else {
      timestampView.visibility = VISIBLE
      timestampView.text = getTimestampText()
      // Reapplies timestampParams each time the timestamp is shown.
      timestampView.layoutParams = timestampParams
    }
  }

  fun setVerticalMargins(topMargin: Int) {
    // The cast throws if the parent did not give this view LinearLayout params. The same value is
    // used for both the top and bottom margins.
    val params = this.layoutParams as LinearLayout.LayoutParams
    params.topMargin = topMargin
    params.bottomMargin = topMargin
    this.layoutParams = params
  }

}
