package units

import display.DensityUtils

/** Whole screen pixels for this many dp (rounded). */
fun Int.dpToPx(): Int = DensityUtils.dpToPx(this)

/** Whole screen pixels for this many dp (rounded). */
fun Float.dpToPx(): Int = Math.round(DensityUtils.dpToPx(this))

/** Exact screen pixels for this many dp. */
fun Float.dpToPxFloat(): Float = DensityUtils.dpToPx(this)

/** Whole screen pixels for [dp] dp (rounded). */
@JvmName("dpToPxOf")
fun dpToPx(dp: Int): Int = DensityUtils.dpToPx(dp)

/** Exact screen pixels for this many dp. */
fun Float.toPixels(): Float = DensityUtils.dpToPx(this)

/** Whole screen pixels for this many dp (rounded). */
fun Int.toPixels(): Int = DensityUtils.dpToPx(this)
