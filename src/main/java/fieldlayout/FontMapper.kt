/*
 * Builds a TextAppearance from a typography style, converting its sizes to pixels with the display
 * metrics of the SDK context.
 */
package fieldlayout

import android.content.res.Resources
import android.util.TypedValue
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.TextAppearance
import res.DimenRes

/** Turns a server typography style into the text appearance a view is drawn with. */
object FontMapper {

    /**
     * The style's typeface at its size (sp, converted to pixels; the body text size when it names
     * none), with its line height (dp, in pixels) and colour.
     */
    @JvmStatic
    fun toTextAppearance(style: TypographyStyle): TextAppearance {
        val context = GardafenSdk.getContext()
        // Without an SDK context, the system resources supply the metrics.
        val resources = context?.resources ?: Resources.getSystem()
        val metrics = resources.displayMetrics
        // The size falls back from the style's sp size to the body text dimension, then to 16 sp.
        // For example, 14 sp at scaled density 2 gives 28 px.
        val size = style.fontSize?.let { Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, it, metrics)) }
            ?: context?.resources?.getDimensionPixelSize(DimenRes.bodyTextSize)
            ?: Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, metrics))
        // With no line height in the style, the value stays null rather than taking a default.
        val lineHeight = style.lineHeight?.let { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, it, metrics) }
        return TextAppearance(style.typeface(), size, lineHeight, style.textColor)
    }
}
