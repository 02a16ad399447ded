package util

import android.content.Context
import android.graphics.Color
import app.util.Strings

/**
 * The colour this string names (a hex value, an Android colour name or one of the app's colour
 * resources by name); null when it is blank or names no colour.
 */
fun String.toColorOrNull(context: Context): Int? = Strings.parseColor(this, context)

/** The colour this string names; transparent (0, see [toValidColor]) when it names none. */
fun String.toColor(context: Context): Int = toColorOrNull(context) ?: Color.TRANSPARENT

/** This colour, or null when it is transparent (what [toColor] gives for no colour). */
fun Int.toValidColor(): Int? = takeIf { it != Color.TRANSPARENT }
