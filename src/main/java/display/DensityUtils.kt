/*
 * Converts dp to pixels with the system display density. Every other method here is an alias of
 * the two dpToPx overloads.
 */
package display

import android.content.res.Resources

/**
 * Converts density-independent pixels (dp) to screen pixels with the display density of the
 * system resources. Int inputs give whole pixels (rounded), Float inputs give exact pixels.
 */
object DensityUtils {

    /**
     * Read from the system resources on every call, so it follows the system display.
     */
    private val density: Float
        get() = Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * density)

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * density

    @JvmStatic
    fun dp(dp: Int): Int = dpToPx(dp)

    @JvmStatic
    fun dpToPxInt(dp: Int): Int = dpToPx(dp)

    @JvmStatic
    fun dpToPxFloat(dp: Float): Float = dpToPx(dp)

    @JvmStatic
    fun toPixels(dp: Float): Float = dpToPx(dp)
}
