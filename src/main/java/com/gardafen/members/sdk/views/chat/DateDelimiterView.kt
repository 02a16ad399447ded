/*
 * Renders a day-heading field as a centred, full-width line of text between chat messages and
 * keeps it in step with its form field. The constructor links the field to this view, styles it
 * and fills it through refresh. setFieldValue writes the new text into the field before
 * refreshing, so the field and the view always agree.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.attachment.AppFonts
import app.attachment.FormFieldView
import app.screens.ScreenActions
import app.util.Strings
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * The day heading between the messages of a chat ("Today", "March 3"): the field's text (or title),
 * centred, in the field's colour. A click runs the field's action through the screen.
 */
@SuppressLint("ViewConstructor")
class DateDelimiterView(
    context: Context,
    private val field: FormField,
    private val host: ScreenActions?,
) : TextView(context), FormFieldView {

    init {
        field.view = this
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        // Eight dp above and below, rounded to pixels: at density 2.0 that is 16 px.
        val verticalPadding = Math.round(8 * density)
        setPadding(0, verticalPadding, 0, verticalPadding)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A null or unparseable field colour falls back to DEFAULT_COLOR.
        setTextColor(Strings.parseColor(field.color, context) ?: DEFAULT_COLOR)
        refresh()
        val action = field.action
        // The heading is clickable only when the field has an action and a screen was given;
        // otherwise taps do nothing.
        if (action != null && host != null) {
            setOnClickListener { host.onFieldAction(action, field) }
        }
    }

    /**
     * A heading holds no input, so it adds no value to the form.
     */
    override fun getFieldValue(): Any? = null

    override fun getField(): FormField = field

    override fun refresh() {
        text = if (!field.text.isNullOrEmpty()) field.text else field.title
        // Accessibility reads the label when it is set, else the same text that is shown.
        contentDescription = field.accessibilityLabel ?: text
        FontUtils.setFont(this, AppFonts.messageThreadDateFont())
    }

    override fun reset() {}

    override fun setFieldValue(value: Any?) {
        // Null clears the text, so after the refresh the heading shows the title.
        field.text = value?.toString() ?: ""
        refresh()
    }

    override fun getBottomMargin() = 0

    companion object {
        private val DEFAULT_COLOR = Color.parseColor("#6B6B6B")

        @JvmStatic
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int, host: ScreenActions?): Boolean {
            // Returns whatever the shared helper reports after adding the padded heading at index.
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, DateDelimiterView(context, field, host), field)
        }
    }
}
