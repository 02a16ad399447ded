/*
 * Orders clock times by minutes since midnight. ofMinutes splits a minute count back into hour and
 * minute, so 555 gives 9:15.
 */
package scheduling

/** A time on the 24-hour clock (hour 0-23, minute 0-59). */
data class TimeOfDay(val hour: Int, val minute: Int) : Comparable<TimeOfDay> {
    val minutesOfDay: Int get() = hour * 60 + minute

    override fun compareTo(other: TimeOfDay): Int = minutesOfDay.compareTo(other.minutesOfDay)

    companion object {
        @JvmStatic
        fun ofMinutes(minutesOfDay: Int): TimeOfDay = TimeOfDay(minutesOfDay / 60, minutesOfDay % 60)
    }
}
