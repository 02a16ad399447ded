/*
 * Computes the earliest bookable slot on a fixed minute grid, trying the picked day first and then
 * later days in Day order. All times are minutes of day in the configured zone. The clock is a
 * constructor parameter, so "now" can be fixed.
 */
package scheduling

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Finds the bookable slot for a picked time: slots start every [intervalMinutes] minutes between
 * [minHour]:00 and [maxHour]:00 (inclusive) in [timeZone] (an id such as "America/New_York"; null is
 * the device zone), and none starts earlier than [delaySeconds] from now.
 */
class SlotFinder(
    private val minHour: Int,
    private val maxHour: Int,
    private val timeZone: String?,
    private val intervalMinutes: Int,
    private var delaySeconds: Float,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Changes the delay: from now on no slot starts earlier than [delaySeconds] from now. */
    fun setInterval(delaySeconds: Float) {
        this.delaySeconds = delaySeconds
    }

    // An unknown zone id makes forID throw, and the device zone is used instead.
    private fun zone(): DateTimeZone = try {
        if (timeZone.isNullOrEmpty()) DateTimeZone.getDefault() else DateTimeZone.forID(timeZone)
    } catch (e: IllegalArgumentException) {
        DateTimeZone.getDefault()
    }

    /**
     * The picked slot when it is bookable; else the next bookable slot after it (a later time the
     * same day, or the first slot of the next day); null when no day is left.
     */
    fun findSlot(selected: Slot): Slot? {
        // A zero or negative interval would break the rounding division, so 15 minutes is used
        // instead.
        val interval = if (intervalMinutes > 0) intervalMinutes else 15
        val now = DateTime(clock(), zone())
        val earliest = now.plusSeconds(delaySeconds.toInt())
        val days = Day.values().filter { it.offset >= selected.day.offset }
        for (day in days) {
            val date = now.withTimeAtStartOfDay().plusDays(day.offset)
            val earliestMinute = when {
                // Skips a day the earliest time has already passed; for example, a delay that
                // reaches past midnight skips today.
                earliest.toLocalDate().isAfter(date.toLocalDate()) -> continue
                earliest.toLocalDate().isEqual(date.toLocalDate()) -> earliest.minuteOfDay
                else -> 0
            }
            var start = maxOf(minHour * 60, earliestMinute)
            // The picked time counts only on the picked day; later days start from the earliest
            // allowed minute.
            if (day == selected.day) start = maxOf(start, selected.time.minutesOfDay)
            // Round up to the slot grid.
            val offset = start - minHour * 60
            // Rounds up to the grid. With minHour 8, interval 15 and a start of 9:07 (547), the
            // offset is 67, ceil(67/15) is 5, and the result is 480+75=555, which is 9:15.
            val aligned = minHour * 60 + ((offset + interval - 1) / interval) * interval
            // A slot exactly at maxHour:00 is allowed; past it, the next day is tried.
            if (aligned <= maxHour * 60) {
                return Slot(day, TimeOfDay.ofMinutes(aligned))
            }
        }
        return null
    }
}
