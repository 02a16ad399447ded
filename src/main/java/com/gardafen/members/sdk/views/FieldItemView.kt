/*
 * Wraps a camera preview as a form field. It sizes the preview from the field's layout and stores
 * the preview on the field. The field holds no value, so value access, refresh and reset do
 * nothing. attach() builds one of these and adds its preview to a parent at a given index.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachment.FormFieldView
import app.util.SizeConverter
import app.videocall.CameraPreviewView
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * Form field backed by a [CameraPreviewView] that is sized from the field's layout.
 */
class FieldItemView(context: Context, private val formField: FormField) : FormFieldView {

    companion object {
        /**
         * Returns the helper's add result. Field padding is applied only when the root is a
         * ConstraintLayout.
         */
        fun attach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = FieldItemView(context, field).view
            val binder = ScreenFieldRenderer.Helper
            val attached = binder.addToParent(context, root, index, view, field)
            if (root is ConstraintLayout) {
                binder.applyFieldPadding(context, field)
            }
            return attached
        }
    }

    private val view = CameraPreviewView(context)

    init {
        setupLayout()
        // Links the field to this preview so other code can reach the preview through the field.
        formField.view = view
    }

    private fun setupLayout() {
        // Each size is null when the layout or that dimension is missing, and a null size leaves
        // the matching layout param unchanged.
        val width = formField.layout?.width?.let(SizeConverter::convert)
        val height = formField.layout?.height?.let(SizeConverter::convert)

        if (width != null || height != null) {
            view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
                if (width != null) this.width = width.toInt()
                if (height != null) this.height = height.toInt()
            }
        }
    }

    override fun getField() = formField

    /**
     * getFieldValue always returns null, and setFieldValue ignores its argument.
     */
    override fun getFieldValue(): Any? = null
    override fun setFieldValue(value: Any?) {}

    override fun refresh() {}
    override fun reset() {}

    override fun getBottomMargin() = 0
}
