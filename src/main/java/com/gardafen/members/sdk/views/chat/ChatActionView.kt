package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.accessibility2.ActionMessageAccessibility
import app.attachment.AppFonts
import app.colors.ColorManager
import app.colors.ColorSet
import app.colors.DefaultColorManager
import app.theme.ColorName
import chat.ChatAction
import com.gardafen.members.sdk.data.FontUtils
import display.dp

/**
 * One action row of a chat message bubble: the action's title above the button text. A click on
 * an enabled row goes to the [ActionClickListener] with the row's [ChatAction].
 */
@SuppressLint("ViewConstructor")
class ChatActionView(
    context: Context,
    val chatActionData: ChatAction,
    private val colorManager: ColorManager,
    private val clickListener: ActionClickListener?
) : LinearLayout(context) {

    /** Receives the action of the row the member clicked. */
    fun interface ActionClickListener {
        fun onActionClick(action: ChatAction)
    }

    val titleTextView: TextView = TextView(context)
    val actionTextView: TextView = TextView(context)

    /** False while the row is greyed out and ignores clicks. */
    var isActionEnabled: Boolean = true
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(12.dp, 8.dp, 12.dp, 8.dp)
        setBackgroundColor(colorManager.colorFor(ColorName.BACKGROUND))

        titleTextView.text = chatActionData.title
        titleTextView.gravity = Gravity.CENTER_HORIZONTAL
        titleTextView.setTextColor(colorManager.colorFor(ColorName.TEXT))
        FontUtils.setFont(titleTextView, AppFonts.regularFont())
        // A row without a title shows only its button text.
        titleTextView.visibility = if (chatActionData.title.isBlank()) GONE else VISIBLE
        addView(titleTextView)

        actionTextView.text = chatActionData.actionText ?: chatActionData.title
        actionTextView.gravity = Gravity.CENTER_HORIZONTAL
        FontUtils.setFont(actionTextView, AppFonts.regularFont())
        addView(actionTextView)

        setOnClickListener {
            if (isActionEnabled) {
                clickListener?.onActionClick(chatActionData)
            }
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, ActionMessageAccessibility(this))

        setActionEnabled(chatActionData.isEnabled ?: true)
    }

    /** Enables or greys out the row; a disabled row keeps its place but ignores clicks. */
    fun setActionEnabled(enabled: Boolean) {
        isActionEnabled = enabled
        isEnabled = enabled
        actionTextView.setTextColor(
            colorManager.colorFor(if (enabled) ColorName.ACTION_TEXT else ColorName.ACTION_DISABLE_TEXT)
        )
    }

    /**
     * Colors of an action row: the action's own text colors and the default row background win
     * over the color set's.
     */
    class ChatActionColorManager(
        context: Context,
        colorSet: ColorSet,
        private val actionTextColor: Int?,
        private val backgroundColor: Int,
        private val textColor: Int?
    ) : DefaultColorManager(colorSet, context) {
        override fun colorFor(colorName: ColorName): Int = when (colorName) {
            ColorName.ACTION_TEXT -> actionTextColor ?: super.colorFor(colorName)
            ColorName.BACKGROUND -> backgroundColor
            ColorName.TEXT -> textColor ?: super.colorFor(colorName)
            else -> super.colorFor(colorName)
        }
    }
}
