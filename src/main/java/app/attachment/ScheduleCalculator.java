/*
 * Gives the scheduling screens a time zone and a midnight base in it. getTimeZone reads the zone
 * id from a screen through ScreenActions, and startOfDay turns a zone into the first instant of
 * today there. Neither method depends on the other.
 */
package app.attachment;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.screens.ScreenActions;

/**
 * Time-zone arithmetic of the scheduling calendars: the zone a screen schedules in, and the start
 * of today in a zone (the base that dates and slot times are set on).
 */
public final class ScheduleCalculator {

    private ScheduleCalculator() {
    }

    /** Today at 00:00:00.000 in the zone (the device's zone for null). */
    public static Calendar startOfDay(final TimeZone timeZone) {
        final Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        // Only the time fields are reset, so the date stays today's in that zone: at 14:37:12.250
        // this gives 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The zone the screen schedules in: its data's "time_zone" (or "timezone"), else its hidden
     * "timezone" field; the device's zone when it names none.
     */
    public static TimeZone getTimeZone(final ScreenActions actions) {
        final Screen screen = actions == null ? null : actions.getScreenData();
        String id = null;
        Object value = AppUtils.getScreenValue(screen, "time_zone");
        // A time_zone value that is not a string, such as a missing value or a number, lets the
        // timezone key be tried next.
        if (!(value instanceof String)) {
            value = AppUtils.getScreenValue(screen, "timezone");
        }
        if (value instanceof String) {
            id = (String) value;
        } else if (screen != null && screen.hiddenFields != null) {
            // The hidden fields are searched only when neither key held a string, and the first
            // field named timezone wins; if its text is null, the device's zone is used.
            for (final FormField field : (List<FormField>) screen.hiddenFields) {
                if ("timezone".equals(field.name)) {
                    id = field.text;
                    break;
                }
            }
        }
        // An empty id also means the device's zone, and an id that TimeZone.getTimeZone doesn't
        // recognize gives GMT.
        return id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }
}
