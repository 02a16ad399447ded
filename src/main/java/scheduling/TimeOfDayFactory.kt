/*
 * Converts 12-hour clock readings to TimeOfDay and returns null for out-of-range input instead of
 * throwing.
 */
package scheduling

/** Builds times of day from clock readings. */
object TimeOfDayFactory {
    /**
     * The 24-hour time of a 12-hour reading: 12 AM is 0, 12 PM is 12, 1 PM is 13. Null for an hour
     * outside 1-12 or a minute outside 0-59.
     */
    @JvmStatic
    fun fromTwelveHourClock(hour: Int, minute: Int, amPm: AmPm): TimeOfDay? {
        if (hour !in 1..12 || minute !in 0..59) return null
        // The when covers every AmPm value, so adding another value would not compile until it is
        // handled here. For example, 7 PM gives 19 and 12 AM gives 0.
        val hour24 = when (amPm) {
            AmPm.AM -> if (hour == 12) 0 else hour
            AmPm.PM -> if (hour == 12) 12 else hour + 12
        }
        return TimeOfDay(hour24, minute)
    }
}
