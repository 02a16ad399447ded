/*
 * Supplies the fallback corner radius for field layouts: a fixed dp value converted to pixels by
 * DensityUtils each time it is read.
 */
package fieldlayout

import display.DensityUtils

/** Values a field layout falls back to. */
object LayoutDefaults {
    private const val CORNER_RADIUS_DP = 8f

    /** The default corner radius in pixels. */
    @JvmStatic
    val cornerRadius: Float
        get() = DensityUtils.dpToPx(CORNER_RADIUS_DP)
}
