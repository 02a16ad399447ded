/*
 * Shows a read-only label, and showText is the one path that turns a string into the displayed
 * text, at start, on reset and in setFieldValue. getFieldValue returns the displayed text as a
 * plain string, so for HTML fields the markup is no longer there.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.util.Strings
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * A read-only line of text: the field's text (or its title when the text is empty), as HTML when
 * the field asks for it, in the field's text colour. A tap runs the field's action.
 */
@SuppressLint("ViewConstructor")
class LabelFieldView(context: Context, private val field: FormField) : AppCompatTextView(context), FormFieldView {

    init {
        field.view = this
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        FontUtils.setFont(this, AppFonts.fieldBodyFont())
        // The text colour is set only when the field's colour parses; otherwise the theme default
        // stays.
        Strings.parseColor(field.textColor, context)?.let { setTextColor(it) }
        // The field's text is shown when it is non-empty; otherwise the title is shown.
        showText(if (!field.text.isNullOrEmpty()) field.text else field.title)
        setOnClickListener { field.clickActionListener?.onClick(field) }
        // Set after the listener, which makes the view clickable, so only fields with an action
        // stay clickable.
        isClickable = field.action != null
    }

    private fun showText(value: String?) {
        text = when {
            // Null shows an empty label.
            value == null -> ""
            // The string is parsed as HTML in legacy mode only when the field carries
            // TDFieldOptionHTML.
            field.hasOption("TDFieldOptionHTML") -> HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
            else -> value
        }
    }

    override fun getFieldValue(): Any? = text?.toString()

    override fun refresh() {
        FontUtils.setFont(this, AppFonts.fieldBodyFont())
    }

    override fun reset() {
        showText(if (!field.text.isNullOrEmpty()) field.text else field.title)
    }

    override fun setFieldValue(value: Any?) {
        showText(value?.toString())
    }

    override fun getField(): FormField = field

    override fun getBottomMargin() = 0

    companion object {
        const val TYPE = "label"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, LabelFieldView(context, field), field)
        }
    }
}
