package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import app.attachment.AppUtils
import app.attachment.FormFieldView
import com.gardafen.members.sdk.data.FormField
import content.ContentView
import fieldlayout.ScreenFieldRenderer

/**
 * Field view backed by [ContentView] whose value is the field's text.
 *
 * @param context Application context.
 * @param field The FormField that define the field.
 */
@SuppressLint("ViewConstructor")
internal class TextFieldView(context: Context, private val field: FormField) :
        ContentView(context), FormFieldView {

    init {
        this.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        field.view = this
    }

    companion object TextFieldFactory {
        /** The field type the renderer draws with this view. */
        const val TYPE = "textField"

        fun create(context: Context, root: ViewGroup, field: FormField, fieldIndex: Int): Boolean {
            // Returns false and adds no view when text fields are unsupported or the device is not
            // supported.
            if (AppUtils.supportsTextField() && AppUtils.isDeviceSupported(context)) {
                val view = TextFieldView(context, field)
                // Add the field to the screen
                val binder = ScreenFieldRenderer.Helper
                binder.addFieldView(view, root, fieldIndex)
                binder.applyFieldPadding(context, field)
                return true
            } else {
                return false
            }
        }
    }

    override fun getBottomMargin(): Int = 0

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? {
        //As default we will get the text information.
        val text = field.text
        // Null or empty text is reported as no value, null.
        if (text.isNullOrEmpty()) return null
        return text
    }

    override fun refresh() {}

    override fun setFieldValue(value: Any) { }

    override fun reset() {
    }
}
