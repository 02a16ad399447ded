/*
 * Shows a progress spinner as a form field that holds no value. The factory builds the view, adds
 * it to the root at the given index and applies field padding. Construction links the field back
 * to the view. Each time the view is attached to a window, it becomes a square sized from a
 * dimension resource and centres horizontally when its parent is a LinearLayout.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.attachment.FormFieldView
import res.DimenRes
import fieldlayout.ScreenFieldRenderer
import app.screens.ScreenActions

class ProgressSpinnerField(
    context: Context,
    private val field: FormField,
    val controller: ScreenActions
) : ProgressSpinner(context), FormFieldView {

    init {
        // Runs at construction, so the field refers to this view before the view is added to any
        // root.
        field.view = this
    }

    companion object Factory {

        private var TYPE_NAME = "spinner"

        fun getTypeName() = TYPE_NAME

        fun create(
            context: Context,
            root: ViewGroup,
            field: FormField,
            index: Int,
            controllerActions: ScreenActions
        ): Boolean {
            val view = ProgressSpinnerField(context, field, controllerActions)
            ScreenFieldRenderer.Helper.addFieldView(view, root, index)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field)
            // Always reports success.
            return true
        }

        fun getSpinnerSize(context: Context) = context.resources.getDimensionPixelSize(DimenRes.spinner_size)

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Overwrites the width and height on each attach, so both are always the spinner dimension
        // resource.
        val size = getSpinnerSize(context)
        layoutParams.width = size
        layoutParams.height = size

        // Padding is applied here on each attach, and once in create.
        ScreenFieldRenderer.Helper.applyFieldPadding(context, field)

        (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
    }

    //FormFieldView Override
    override fun getField(): FormField = field

    /**
     * A spinner holds no input, so it returns no value and its refresh, reset and set methods do
     * nothing.
     */
    override fun getFieldValue(): Any? = null
    override fun refresh() {}
    override fun reset() {}
    override fun setFieldValue(value: Any?) {}
    override fun getBottomMargin() = 0

}
