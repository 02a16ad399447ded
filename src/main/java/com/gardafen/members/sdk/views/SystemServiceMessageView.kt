package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.util.Strings
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * A notice from the service inside a chat (someone joined, the chat was closed ...): the field's
 * text centred in a small rounded box, not a message bubble. It is always added at the end.
 */
@SuppressLint("ViewConstructor")
class SystemServiceMessageView(context: Context, private val field: FormField) : AppCompatTextView(context), FormFieldView {

    init {
        field.view = this
        val density = resources.displayMetrics.density
        val margin = Math.round(16 * density)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setMargins(margin, Math.round(8 * density), margin, Math.round(8 * density))
        }
        gravity = Gravity.CENTER
        val horizontal = Math.round(12 * density)
        val vertical = Math.round(6 * density)
        setPadding(horizontal, vertical, horizontal, vertical)
        FontUtils.setFont(this, AppFonts.messageSubtitleFont())
        setTextColor(Strings.parseColor(field.textColor, context) ?: Color.DKGRAY)
        background = GradientDrawable().apply {
            cornerRadius = 12 * density
            setColor(Strings.parseColor(field.color, context) ?: DEFAULT_BACKGROUND)
        }
        text = field.text
    }

    override fun getFieldValue(): Any? = text?.toString()

    override fun getField(): FormField = field

    override fun refresh() = FontUtils.setFont(this, AppFonts.messageSubtitleFont())

    override fun reset() {
        text = field.text
    }

    override fun setFieldValue(value: Any?) {
        text = value?.toString()
    }

    override fun getBottomMargin() = 0

    companion object {
        private val DEFAULT_BACKGROUND = Color.parseColor("#F0F1F1")

        fun addToRoot(context: Context, root: ViewGroup, field: FormField): Boolean {
            val view = SystemServiceMessageView(context, field)
            return ScreenFieldRenderer.Helper.addToParent(context, root, -1, view, field)
        }
    }
}
