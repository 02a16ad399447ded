/*
 * Turns Float values into Int or Long, either rounded to the nearest or truncated.
 */
package numbers

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Converts computed (fractional) sizes and durations to whole numbers. */
object DimensionConverter {

    /** Nearest whole number. */
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    /**
     * As with roundToInt, NaN throws IllegalArgumentException and values out of range clamp to the
     * type's limits.
     */
    @JvmStatic
    fun roundToLong(value: Float): Long = value.roundToLong()

    /** Drops the fraction (toward zero). */
    @JvmStatic
    fun toInt(value: Float): Int = value.toInt()

    @JvmStatic
    fun toLong(value: Float): Long = value.toLong()
}
