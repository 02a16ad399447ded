/*
 * A field view that only shows a GradientDrawable. The background is built from the field's layout
 * and colour at construction and built again on refresh. It carries no value, so value reads
 * return null and writes are ignored.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.attachment.FormFieldView
import app.util.Strings
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer

/**
 * A decoration with no content: a shape filled with the field's colour (or its layout's
 * background colour), with the layout's border and corner radius. Its size comes from the layout
 * (a thin full-width line by default). It is not read by accessibility services.
 */
@SuppressLint("ViewConstructor")
class DecoratorView(context: Context, private val field: FormField) : View(context), FormFieldView {

    private val density = resources.displayMetrics.density

    init {
        field.view = this
        // Full width and 1 dp high by default. At density 3 the height is 3 px.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            Math.round(DEFAULT_HEIGHT_DP * density)
        )
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        background = createShape()
    }

    private fun createShape(): GradientDrawable {
        val layout = field.layout
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The layout's background colour wins, then the field's colour. If neither parses, the
            // shape is transparent.
            setColor(
                Strings.parseColor(layout?.backgroundColor, context)
                    ?: Strings.parseColor(field.color, context)
                    ?: Color.TRANSPARENT
            )
            // Corner radius is in dp and scaled to pixels: 4 dp at density 2 gives 8 px.
            layout?.cornerRadius?.let { cornerRadius = it * density }
            val borderColor = Strings.parseColor(layout?.borderColor, context)
            if (borderColor != null) {
                // A border is drawn only when a border colour parses. Its thickness defaults to 1
                // dp, and 1.5 dp at density 2 rounds to 3 px.
                setStroke(Math.round((layout?.borderThickness ?: 1f) * density), borderColor)
            }
        }
    }

    override fun getFieldValue(): Any? = null

    override fun getField(): FormField = field

    override fun refresh() {
        // Builds the shape again, so changes to the field's layout or colour show up.
        background = createShape()
    }

    override fun reset() {}

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin() = 0

    companion object {
        private const val DEFAULT_HEIGHT_DP = 1f

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, DecoratorView(context, field), field)
        }
    }
}
