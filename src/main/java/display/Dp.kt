package display

/** This many density-independent pixels in screen pixels, e.g. `16.dp`. */
val Int.dp: Int
    get() = DensityUtils.dpToPx(this)
