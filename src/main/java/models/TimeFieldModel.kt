/*
 * Extends the calendar field model with choice labels, their value names and a day's list of
 * times. getTimeList uses the field's slots when it has any. Otherwise it steps from min_hour to
 * max_hour by interval, formatting with the inherited timeFormat, which getTime also uses.
 */
package models

import calendardata.CalendarDataModel
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

/**
 * The "field_data" of a calendar field in which several date-and-time choices are picked, one per
 * placeholder (e.g. "1st choice", "2nd choice").
 *
 * Keys beside those of [CalendarDataModel]: "placeholders" (the label of each choice), "name_values"
 * (the value name each choice is sent under; "<n>" numbered from 1 when missing), and for fields
 * without "slots" the offered times of every day: "min_hour" to "max_hour" (8 to 20) every
 * "interval" minutes (30).
 */
class TimeFieldModel(data: JSONObject, timezone: TimeZone) : CalendarDataModel(data, timezone) {

    /**
     * An absent or empty array gives one blank placeholder, so there is always at least one
     * choice.
     */
    val placeholders: Array<String> = readStrings(data.optJSONArray("placeholders")).ifEmpty { listOf("") }.toTypedArray()

    val nameValues: List<String> = readStrings(data.optJSONArray("name_values")).ifEmpty {
        // Example: three placeholders and no name_values give "1", "2" and "3".
        placeholders.indices.map { (it + 1).toString() }
    }

    private val minHour = data.optInt("min_hour", 8)
    private val maxHour = data.optInt("max_hour", 20)
    /**
     * Forced to at least 1 minute, so the loop in getTimeList always advances; 0 or a negative
     * value would never end it.
     */
    private val interval = data.optInt("interval", 30).coerceAtLeast(1)

    /** The times offered on the day of [calendar]: its slots, or the day's times from min to max hour. */
    fun getTimeList(calendar: Calendar): List<String> {
        // When slots exist, min_hour and max_hour are ignored, and a null answer for the day gives
        // an empty list.
        if (slots.isNotEmpty()) return getTimesForDay(calendar.time) ?: emptyList()
        val time = startOfDay(calendar.time).apply { set(Calendar.HOUR_OF_DAY, minHour) }
        val end = startOfDay(calendar.time).apply { set(Calendar.HOUR_OF_DAY, maxHour) }
        val times = ArrayList<String>()
        // Both ends are included: the defaults give 8:00, 8:30 and so on up to 20:00, 25 times in
        // all; a max_hour below min_hour gives an empty list.
        while (!time.after(end)) {
            times.add(timeFormat.format(time.time))
            time.add(Calendar.MINUTE, interval)
        }
        return times
    }

    /** The time of [calendar] as the time list shows it. */
    fun getTime(calendar: Calendar): String = timeFormat.format(calendar.time)

    private fun readStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }
}
