/*
 * Extension helpers on Joda DateTime that compare dates by calendar day or by week. Both dates are
 * cut to the start of their day before counting, so the time of day never changes the result.
 */
package app.attachment

import org.joda.time.DateTime
import org.joda.time.Days

fun DateTime.isBefore(dateTime: DateTime): Boolean = daysBetween(this, dateTime).days < 0

fun DateTime.isSameWeek(dateTime: DateTime): Boolean {
    val week1 = this.withTimeAtStartOfDay().weekOfWeekyear
    val week2 = dateTime.withTimeAtStartOfDay().weekOfWeekyear
    return this.year == dateTime.year && week1 - week2 == 0
}

val DateTime.isSameWeekAsNow : Boolean
    get() =  this.isSameWeek(DateTime.now())

fun DateTime.isSameDay(dateTime: DateTime): Boolean =
    daysBetween(this, dateTime) == Days.ZERO

val DateTime.isToday : Boolean
    get() =  daysBetween(this, DateTime.now()) == Days.ZERO

val DateTime.isYesterday : Boolean
    get() = daysBetween(this, DateTime.now()).days == 1

/**
 * Because both ends are cut to midnight, 23:59 on one day and 00:01 on the next count as one day
 * apart, not zero.
 */
private fun daysBetween(date1: DateTime, date2: DateTime): Days =
    Days.daysBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())
