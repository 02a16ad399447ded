/*
 * Styles a text view from a field layout, applying the typography first and the shared
 * LayoutApplier after it.
 */
package fieldlayout

import android.graphics.Color
import android.util.TypedValue
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.util.LayoutApplier
import com.gardafen.members.sdk.data.FieldLayout
import display.DensityUtils

/** Applies a field layout to a text view: its typography, then alignment, padding and background. */
object FieldLayoutApplier {
    @JvmStatic
    fun apply(view: TextView, layout: FieldLayout) {
        // A layout with no typography leaves the view's text style as it is.
        layout.typography?.let { applyTypography(view, it) }
        LayoutApplier.applyLayout(view, layout)
    }

    /** Face, size (sp), line height (dp) and colour of the style on the view. */
    @JvmStatic
    fun applyTypography(view: TextView, style: TypographyStyle) {
        style.typeface()?.let { view.typeface = it }
        style.fontSize?.let { view.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        // Line height is in dp, rounded to pixels, so 20 dp at density 2 is 40 px.
        style.lineHeight?.let { TextViewCompat.setLineHeight(view, Math.round(DensityUtils.dpToPx(it))) }
        style.textColor?.let { color ->
            try {
                // A missing leading hash is added, so "FF0000" works too.
                view.setTextColor(Color.parseColor(if (color.startsWith("#")) color else "#$color"))
            } catch (e: IllegalArgumentException) {
                // not a colour literal: the view keeps its colour
            }
        }
    }
}
