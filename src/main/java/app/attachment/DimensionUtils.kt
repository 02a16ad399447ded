/*
 * Converts dp values and dimension resources to whole pixels for a given context; the resource
 * methods are interchangeable names for getDimensionPixelSize.
 */
package app.attachment

import android.content.Context
import androidx.annotation.DimenRes
import kotlin.math.roundToInt

/** Size conversions that use the given context's display metrics and resources. */
object DimensionUtils {

    /** dp to whole pixels with the context's density. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    /**
     * roundToInt rounds halves up: 10 dp at density 2.75 is 27.5 and gives 28.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    /** A dimension resource in whole pixels (rounded, at least 1 px for a non-zero size). */
    @JvmStatic
    fun dimenResToPx(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

    /**
     * Same result as dimenResToPx, under another name.
     */
    @JvmStatic
    fun getPixelSize(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

    @JvmStatic
    fun pixelSize(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

    @JvmStatic
    fun getDimensionPixels(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)
}
