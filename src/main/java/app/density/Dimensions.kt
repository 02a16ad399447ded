package app.density

import display.DensityUtils

/** Exact screen pixels for this many dp. */
fun Float.dpToPx(): Float = DensityUtils.dpToPx(this)

/** Whole screen pixels for this many dp (rounded). */
fun Int.dpToPxI(): Int = DensityUtils.dpToPx(this)
