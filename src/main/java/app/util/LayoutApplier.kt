/*
 * Styles a view from a field layout. applyLayout sets visibility, padding, text alignment,
 * background shape and elevation, calling applyPadding and applyStyle to do parts of it.
 * mergeDrawableStates adds the field's status to a drawable state array. Sizes pass through
 * DensityUtils.dpToPx and are rounded where a whole pixel is needed.
 */
package app.util

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.views.Padding
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import display.DensityUtils
import fieldlayout.TextAlign

/**
 * Applies the parts of a field's "layout" object that concern the view itself (padding, text
 * alignment, visibility, background, border, corners, elevation); the placement in the parent is
 * the renderer's (fieldlayout/ScreenFieldRenderer). Sizes in a layout are in dp.
 */
object LayoutApplier {

    /** The padding (dp) as the view's padding in pixels. */
    @JvmStatic
    fun applyPadding(view: View, padding: Padding) {
        // Each side is rounded to the nearest pixel on its own, so a side of 4.5 pixels gives 5.
        view.setPadding(
            Math.round(DensityUtils.dpToPx(padding.left)),
            Math.round(DensityUtils.dpToPx(padding.top)),
            Math.round(DensityUtils.dpToPx(padding.right)),
            Math.round(DensityUtils.dpToPx(padding.bottom)),
        )
    }

    /**
     * The text alignment of the layout on the view's text: on a TextView, or on the text views
     * directly inside a composite view such as a call-to-action button.
     */
    @JvmStatic
    fun applyStyle(view: View, layout: FieldLayout) {
        val align = layout.textAlign ?: return
        val horizontal = when (align) {
            TextAlign.LEFT -> Gravity.START
            TextAlign.CENTER -> Gravity.CENTER_HORIZONTAL
            TextAlign.RIGHT -> Gravity.END
        }
        // Only the direct TextView children of a group are aligned. Deeper text views, and views
        // that are neither a TextView nor a group, are left alone.
        when (view) {
            is TextView -> applyTextAlign(view, horizontal)
            is ViewGroup -> for (i in 0 until view.childCount) {
                (view.getChildAt(i) as? TextView)?.let { applyTextAlign(it, horizontal) }
            }
        }
    }

    private fun applyTextAlign(view: TextView, horizontal: Int) {
        // Only the horizontal part of the gravity is replaced. The vertical gravity bits are kept,
        // so a vertically centred text stays centred. TEXT_ALIGNMENT_GRAVITY makes the gravity
        // decide the alignment.
        view.gravity = horizontal or (view.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        view.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
    }

    /**
     * Visibility, inner padding, background colour with border and corner radius, and elevation
     * of the layout on the view; text alignment as in applyStyle.
     */
    @JvmStatic
    fun applyLayout(view: View, layout: FieldLayout) {
        // Visibility is always set, so a layout marked not visible takes the view out of the flow.
        view.visibility = if (layout.visible) View.VISIBLE else View.GONE
        layout.innerPadding?.let { applyPadding(view, it) }
        applyStyle(view, layout)

        val background = Strings.parseColor(layout.backgroundColor, view.context)
        val border = Strings.parseColor(layout.borderColor, view.context)
        val radius = layout.cornerRadius
        // A radius or a border needs a shaped drawable. Without either, only a plain background
        // colour is set. With no colour at all, the view's current background stays.
        if (radius != null || border != null) {
            view.background = GradientDrawable().apply {
                // A missing background colour gives a transparent fill (0), so only the border
                // shows.
                setColor(background ?: 0)
                radius?.let { cornerRadius = DensityUtils.dpToPx(it) }
                if (border != null) {
                    // The border is 1dp wide unless the layout gives a thickness.
                    setStroke(Math.round(DensityUtils.dpToPx(layout.borderThickness ?: 1f)), border)
                }
            }
            // Clipping to the outline keeps the view's content inside the rounded corners.
            if (radius != null) view.clipToOutline = true
        } else if (background != null) {
            view.setBackgroundColor(background)
        }
        layout.elevation?.let { view.elevation = DensityUtils.dpToPx(it) }
    }

    /**
     * The view's drawable state with the field status in it: a focused field is in the focused
     * state, a disabled or view-only one leaves the enabled state. Other statuses keep the state.
     */
    @JvmStatic
    fun mergeDrawableStates(drawableState: IntArray, status: FieldStatus?): IntArray {
        // A focused status adds state_focused once, dropping the 0 entries first, so
        // [state_enabled, 0] becomes [state_enabled, state_focused]. A disabled or view-only
        // status removes state_enabled and the 0 entries. A null or other status returns the array
        // unchanged.
        return when (status) {
            FieldStatus.FOCUSED ->
                if (drawableState.contains(android.R.attr.state_focused)) drawableState
                else drawableState.filter { it != 0 }.toIntArray() + android.R.attr.state_focused
            FieldStatus.DISABLED, FieldStatus.VIEW_ONLY ->
                drawableState.filter { it != 0 && it != android.R.attr.state_enabled }.toIntArray()
            else -> drawableState
        }
    }
}
