package dimens

import display.DensityUtils

/** Exact screen pixels for [dp] dp. */
fun dpToPx(dp: Float): Float = DensityUtils.dpToPx(dp)

/** Whole screen pixels for [dp] dp (rounded). */
fun dpToPxInt(dp: Int): Int = DensityUtils.dpToPx(dp)
