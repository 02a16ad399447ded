package ej

import display.DensityUtils

/** Whole screen pixels for this many dp (rounded). */
fun Int.dpToPx(): Int = DensityUtils.dpToPx(this)

/** Exact screen pixels for this many dp. */
fun Float.dpToPxFloat(): Float = DensityUtils.dpToPx(this)
