/*
 * Turns timestamps into short localized labels. Recent dates get a relative phrase such as minutes
 * ago, hours ago, yesterday or a weekday name; older ones get a formatted date. Times are
 * formatted the same way. French patterns are used only when localization is enabled and the
 * default locale's language is fr. All text goes through
 * GardafenSdk.activityHelper.getLocalizedString.
 */
package app.attachment

import com.gardafen.members.sdk.GardafenSdk
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat

fun formatRelativeString(dateString: String): String {
    val validDate = AppUtils.parseDateTime(dateString)
    return formatRelative(validDate)
}

private fun formatRelative(date : DateTime?, referenceTime: DateTime = DateTime.now()): String {
    // A null date yields an empty string instead of a label.
    return date?.let { d ->
        val days: Int = Days.daysBetween(d, referenceTime).days
        when {
            days == 0 -> {
                val minutesBetween = Minutes.minutesBetween(d, referenceTime).minutes
                when {
                    minutesBetween == 0 -> GardafenSdk.activityHelper.getLocalizedString("Just now")
                    // Gaps over 60 minutes fall to hours, and hoursBetween truncates, so 90
                    // minutes reads as 1 hours ago.
                    minutesBetween in 1..60 -> GardafenSdk.activityHelper.getLocalizedString("%s minutes ago", minutesBetween)
                    else -> {
                        val hoursBetween = Hours.hoursBetween(d, referenceTime).hours
                        GardafenSdk.activityHelper.getLocalizedString("%s hours ago", hoursBetween)
                    }
                }
            }
            days == 1 -> GardafenSdk.activityHelper.getLocalizedString("Yesterday")
            // From 2 to 7 days, only a date in the same week as the reference time gets a weekday
            // name; last Friday seen on a Tuesday falls to formatDate.
            days in 2..7 -> {
                when {
                    d.isSameWeek(referenceTime) -> GardafenSdk.activityHelper.getLocalizedString(d.dayOfWeek().asText)
                    else -> formatDate(d)
                }
            }
            else -> formatDate(d)
        }
    } ?: ""
}

/**
 * The French pattern gives the day, the full month name and a four-digit year; the default gives
 * month/day with a two-digit year.
 */
fun formatDate(dateTime: DateTime): String = dateTime.toString(
    when {
        AppUtils.isLocalizationEnabled(GardafenSdk.appContext) && isFrench -> "d MMMM yyyy"
        else -> "MM/dd/yy"
    }
)

private val isFrench : Boolean
    get() {
        val currentLocale = Locale.getDefault()
        return currentLocale.language == "fr"
    }

/**
 * Null or empty input formats the current time. A pattern that fails to parse, including a null
 * pattern, falls back to AppUtils.parseDateTime, and only a null from that fallback yields null.
 */
fun parseDateOrNull(pDate: String?, dateFormatPattern: String?): String? {
    val parsedDate : DateTime? = when {
        pDate.isNullOrEmpty() -> DateTime.now()
        else -> try {
            val fmt = DateTimeFormat.forPattern(dateFormatPattern)
            fmt.parseDateTime(pDate)
        } catch (e: Exception) {
            AppUtils.parseDateTime(pDate)
        }
    }
    return parsedDate?.let { formatTime(it) }
}

fun formatTime(dateTime: DateTime): String {
    // The French pattern renders 14:05 as "14 h 05"; the default renders it as "02:05 PM".
    return dateTime.toString(when {
        AppUtils.isLocalizationEnabled(GardafenSdk.appContext) && isFrench -> "H 'h' mm"
        else -> "hh:mm a"
    })
}
