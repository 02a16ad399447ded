package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.attachment.AppFonts
import app.colors.ColorManager
import app.colors.DefaultColorManagerFactory
import chat.ChatMessage
import chat.ChatParticipant
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.chat.ChatFieldHost
import fieldlayout.ScreenFieldRenderer
import palette.PaletteManager
import res.R
import app.theme.ColorName

@SuppressLint("ViewConstructor")
class ChatTextView(
  context: Context,
  private val chatMessage: ChatMessage,
  private val viewField: FormField,
  private val colorManager: ColorManager
) : AppCompatTextView(context), ChatFieldHost {

  init {
    applyStyle()
  }

  private fun applyLayout() {
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
      val horizontalMargin =
        context.resources.getDimension(R.dimen.chat_text_horizontal_margin).toInt()
      val verticalMargin =
        context.resources.getDimension(R.dimen.chat_text_vertical_margin).toInt()
      // Start and end share one margin, top and bottom another
      marginStart = horizontalMargin
      marginEnd = horizontalMargin
      topMargin = verticalMargin
      bottomMargin = verticalMargin
    }
  }

  private fun applyStyle() {
    // Applies the text, colours and font before applyLayout sets the layout params, so the styling
    // is complete before the view is attached to root.
    text = viewField.text
    setTextColor(colorManager.colorFor(ColorName.TEXT))
    textAlignment = TEXT_ALIGNMENT_CENTER
    FontUtils.setFont(this, AppFonts.regularFont())
    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
    applyLayout()
  }

  override fun getChatMessage(): ChatMessage = chatMessage

  override fun getViewField(): FormField = viewField

  /**
   * Both avatar overloads do nothing, because a chat text line has no avatar.
   */
  override fun setAvatarImage(participant: ChatParticipant?) {
    // no avatar is shown
  }

  override fun setAvatarImage(fileName: String) {
    // no avatar is shown
  }

  companion object ChatTextViewCreator {
    /** The field type the renderer draws with this view. */
    const val TYPE = "chatText"

    /**
     * Creates a ChatTextView for the field and adds it to root.
     *
     * @param context the context of the calling view
     * @param root the ViewGroup to attach the ChatTextView to
     * @param field the field containing the chat text
     */
    fun attachTo(
      context: Context,
      root: ViewGroup,
      field: FormField
    ): Boolean {

      // The palette comes from the message's paletteId; the colour manager built from it gives the
      // TEXT colour.
      val chatMessage = ChatMessage.Factory.fromField(field)

      val paletteId = chatMessage.paletteId
      val palette = PaletteManager.getPalette(paletteId)
      val colorManager = DefaultColorManagerFactory.createColorManagerFromField(context, field, palette)
      val chatTextView = ChatTextView(context, chatMessage, field, colorManager)

      // Always appended as the last child of root; there is no index parameter.
      ScreenFieldRenderer.addFieldView(chatTextView, root, root.childCount)
      // Set after the view is attached.
      field.view = chatTextView
      return true
    }
  }

}
