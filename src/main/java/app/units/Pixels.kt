package app.units

/**
 * A length already in screen pixels, as whole pixels (rounded), for layout margins and sizes.
 */
fun Float.toPixels(): Int = Math.round(this)
