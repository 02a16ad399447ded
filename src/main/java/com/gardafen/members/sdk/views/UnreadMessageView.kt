package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.util.Strings
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * The marker above the first unread message of a chat: a line, the words "Unread messages" (or
 * the field's text) and another line, in the field's colour.
 */
@SuppressLint("ViewConstructor")
class UnreadMessageView(context: Context, private val field: FormField) : LinearLayout(context), FormFieldView {

    private val label = TextView(context)

    init {
        field.view = this
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        val verticalPadding = Math.round(8 * density)
        setPadding(0, verticalPadding, 0, verticalPadding)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val color = Strings.parseColor(field.color, context) ?: DEFAULT_COLOR

        addView(createLine(color, density))
        label.text = if (!field.text.isNullOrEmpty()) field.text else Strings.localize("Unread messages")
        label.setTextColor(color)
        FontUtils.setFont(label, AppFonts.messageThreadSublabelFont())
        val margin = Math.round(8 * density)
        label.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = margin
            marginEnd = margin
        }
        addView(label)
        addView(createLine(color, density))
    }

    private fun createLine(color: Int, density: Float) = View(context).apply {
        layoutParams = LayoutParams(0, Math.max(1, Math.round(density)), 1f)
        setBackgroundColor(color)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun getFieldValue(): Any? = null

    override fun getField(): FormField = field

    override fun refresh() = FontUtils.setFont(label, AppFonts.messageThreadSublabelFont())

    override fun reset() {}

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin() = 0

    companion object {
        const val TYPE = "unread_message"
        private val DEFAULT_COLOR = Color.parseColor("#0060FC")

        /** The field of a marker for the chat screen, with the default text; the renderer draws it as this view. */
        @JvmStatic
        fun create(): FormField = FormField().apply { type = TYPE }

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, UnreadMessageView(context, field), field)
        }
    }
}
