/*
 * Draws a form field whose only job is to report taps. The constructor binds the view to its
 * FormField. A FieldDecorator paints around the normal draw and is told when the size changes.
 * Clicks are passed to the field's click listener. The field holds no value, so the value, refresh
 * and reset methods do nothing.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import app.attachment.ErrorAware
import app.attachment.ErrorState
import app.attachment.FormFieldView
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FormField
import decoration.FieldDecorator
import decoration.LayoutDecorator
import fieldlayout.ScreenFieldRenderer

internal class ClickableFieldView(context: Context, private val field: FormField) : View(
    context
), FormFieldView, LayoutDecorator, ErrorAware by ErrorState() {

    private val decorator = FieldDecorator(this)

    init {
        field.view = this

        // This check runs once, at construction. A listener set on the field later still receives
        // taps through handleClick, which reads it at click time, but the view stays unimportant
        // for accessibility.
        if (field.clickActionListener == null) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        setOnClickListener { view -> handleClick(view) }

        field.layout?.let { layout -> applyLayout(layout) }
    }

    /**
     * The background is painted before the base draw and the foreground after it, so the
     * foreground ends up on top of the view's content.
     */
    override fun onDraw(canvas: Canvas) {
        decorator.drawBackground(canvas)
        super.onDraw(canvas)
        decorator.drawForeground(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        decorator.updateSize()
    }

    private fun handleClick(v: View) {
        field.clickActionListener?.onClick(field)
    }

    val tdField: FormField
        get() = this.field

    /**
     * Applies the given layout through the view's decorator.
     *
     * @param layout The [FieldLayout] to apply.
     */
    override fun applyLayout(layout: FieldLayout, animated: Boolean) {
        decorator.applyLayout(layout, animated)
    }

    companion object ClickableFieldFactory {
        /**
         * Always returns true. The view is built, added under root at fieldIndex, and then the
         * field's padding is applied.
         */
        fun create(context: Context, root: ViewGroup, field: FormField, fieldIndex: Int): Boolean {
            val view = ClickableFieldView(context, field)

            val binder = ScreenFieldRenderer.Helper
            binder.addFieldView(view, root, fieldIndex)
            binder.applyFieldPadding(context, field)
            return true
        }
    }

    override fun getBottomMargin(): Int = 0

    override fun getField(): FormField = field

    override fun refresh() {
    }

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun reset() {}
}
