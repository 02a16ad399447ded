/*
 * Parses the JSON once, in the constructor, into a sorted slot list and two day bounds at the
 * start of a day in the given zone. Later queries only read that state: isDateSelectable and
 * getTimesForDay filter the slots by day. Both formatters use the same zone as the parsing, so a
 * slot appears on the day and time it has in that zone.
 */
package calendardata

import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The "field_data" of a calendar field, read in the field's time zone: the days it shows and the
 * times that can be booked on each day.
 *
 * Keys: "slots" (ISO 8601 date-times that can be booked), "start_date" and "end_date" (the first
 * and last day shown; without them today, and the day of the last slot or four weeks on).
 */
open class CalendarDataModel(data: JSONObject, val timezone: TimeZone) {

    /** Date-times as the server reads and writes them, with the zone's offset. */
    val iso8601Format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
        timeZone = timezone
    }

    /** The wall-clock times shown for a day, e.g. "9:30 AM". */
    val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).apply {
        timeZone = timezone
    }

    /**
     * Properties are set in order: iso8601Format must stay above this line because parseDate uses
     * it, and startDate must stay above endDate. Unreadable entries are dropped, and sorting puts
     * the latest slot last.
     */
    protected val slots: List<Date> = readDates(data.optJSONArray("slots")).sorted()

    val startDate: Calendar = startOfDay(parseDate(data.optString("start_date")) ?: Date())

    /**
     * Example: with no end_date and a last slot on the 20th, the last day is the 20th; with no
     * end_date and no slots, it is start plus 28 days.
     */
    val endDate: Calendar = startOfDay(
        parseDate(data.optString("end_date"))
            ?: slots.lastOrNull()
            ?: (startDate.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, DEFAULT_DAYS) }.time
    )

    /** A day can be picked when it holds a slot, or any day when the field lists no slots. */
    open fun isDateSelectable(date: Date): Boolean = slots.isEmpty() || getTimesForDay(date) != null

    /** The times of the slots on the day of [date], in order; null when that day has none. */
    fun getTimesForDay(date: Date): List<String>? {
        val day = startOfDay(date)
        // A day with slots at 9:30 and 14:00 gives ["9:30 AM", "2:00 PM"] in a US locale.
        val times = slots.filter { isSameDay(startOfDay(it), day) }.map { timeFormat.format(it) }
        return times.ifEmpty { null }
    }

    protected fun startOfDay(date: Date): Calendar = Calendar.getInstance(timezone).apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    protected fun isSameDay(a: Calendar, b: Calendar) =
        a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]

    /** Reads an ISO 8601 date-time ("...Z" or with an offset) or a plain "yyyy-MM-dd" day. */
    protected fun parseDate(value: String?): Date? {
        if (value.isNullOrBlank()) return null
        try {
            return iso8601Format.parse(value)
        } catch (e: ParseException) {
        }
        return try {
            // A plain day reads as midnight of that day in the field's zone.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = timezone }.parse(value)
        } catch (e: ParseException) {
            null
        }
    }

    private fun readDates(array: JSONArray?): List<Date> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { parseDate(array.optString(it)) }
    }

    companion object {
        private const val DEFAULT_DAYS = 28
    }
}
