/*
 * Gives a map field a fixed place in the form, full width and 250 dp high. It holds no value of
 * its own, so the value, reset and refresh calls do nothing.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import app.attachment.FormFieldView
import com.gardafen.members.sdk.data.FormField
import com.google.android.gms.maps.MapView
import fieldlayout.ScreenFieldRenderer

/**
 * The map of a "mapViewField" field (the pharmacy map). The screen that shows it drives the map's
 * life cycle and asks for the map itself; this view only holds the field.
 */
@SuppressLint("ViewConstructor")
class MapViewField(context: Context, private val field: FormField) : MapView(context), FormFieldView {

    init {
        field.view = this
        contentDescription = field.accessibilityLabel
        // The height is rounded to whole pixels, so 250 dp at a density of 2.625 is 656.25, which
        // becomes 656 px.
        val height = Math.round(DEFAULT_HEIGHT_DP * resources.displayMetrics.density)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    override fun getFieldValue(): Any? = null

    override fun getField(): FormField = field

    override fun refresh() {}

    override fun reset() {}

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin() = 0

    companion object {
        private const val DEFAULT_HEIGHT_DP = 250

        @JvmStatic
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, MapViewField(context, field), field)
        }
    }
}
