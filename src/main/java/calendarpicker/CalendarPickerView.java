/*
 * Keeps the range, the picked day and the month list on the view, and a MonthAdapter draws one
 * list row per month from that state. init must run first: it sets the zone that every
 * start-of-day computation uses, the range bounds and the months. Until then, no day is
 * selectable. A tap goes through onDayTapped and tells the listener, while selectDate and
 * setSelectedDate pick in code. Every change calls notifyDataSetChanged so the rows are rebuilt
 * from the new state.
 */
package calendarpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A list of month grids from a first date to a last date in which one day can be picked. Days
 * outside the range, or refused by the {@link DateSelectableFilter}, are shown but disabled. A
 * tap on a day picks it and tells the {@link DatePickListener}; selecting in code does not.
 */
public class CalendarPickerView extends ListView {

    /** Told about picked days. */
    public interface DatePickListener {
        /** The user picked [date] (its start of day in the calendar's zone). */
        void onDateSelected(Date date);

        /** [date] stopped being the picked day because the user picked another. */
        default void onDateUnselected(Date date) {
        }

        /** The picked day changed, by a tap or in code. */
        default void onDateChanged(Date date) {
        }
    }

    /** Decides which days inside the range may be picked. */
    public interface DateSelectableFilter {
        boolean isDateSelectable(Date date);
    }

    private static final int DAYS_IN_WEEK = 7;
    /**
     * Six weeks of seven days fit any month: at most six leading days plus 31 days make 37 of the
     * 42 cells.
     */
    private static final int WEEKS_IN_MONTH = 6;

    /**
     * The first day of each shown month, at midnight in timeZone, one per adapter row.
     */
    private final List<Calendar> months = new ArrayList<>();
    private final MonthAdapter adapter = new MonthAdapter();
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Both are null until init, and isSelectable refuses every day while minDate is null.
     */
    private Calendar minDate;
    private Calendar maxDate;
    /**
     * Always a start of day in timeZone, or null.
     */
    private Calendar selectedDate;
    protected DatePickListener pickListener;
    private DateSelectableFilter selectableFilter;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /**
     * Shows every month from the day of [minDate] to the day of [maxDate] (both can be picked) in
     * [zone] and clears the picked day. With a last date before the first one only the first date's
     * month is shown.
     */
    public void init(Date minDate, Date maxDate, TimeZone zone) {
        // The zone is set before any startOfDay call below, since startOfDay reads it.
        timeZone = zone != null ? zone : TimeZone.getDefault();
        this.minDate = startOfDay(minDate);
        this.maxDate = startOfDay(maxDate);
        selectedDate = null;
        months.clear();
        // Example: from 15 January to 3 March, the loop adds 1 January, 1 February and 1 March,
        // then stops at 1 April, which is after 3 March.
        Calendar month = startOfDay(minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        do {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        } while (!month.after(this.maxDate));
        adapter.notifyDataSetChanged();
    }

    public void setOnDateSelectedListener(DatePickListener listener) {
        pickListener = listener;
    }

    public void setDateSelectableFilter(DateSelectableFilter filter) {
        selectableFilter = filter;
        // The rows are redrawn, so cells the new filter refuses become disabled.
        adapter.notifyDataSetChanged();
    }

    /** The picked day (its start of day in the calendar's zone), or null. */
    public Date getSelectedDate() {
        return selectedDate == null ? null : selectedDate.getTime();
    }

    /** Picks the day of [date] without telling onDateSelected; null clears the pick. */
    public void setSelectedDate(Date date) {
        // Clearing tells no listener.
        if (date == null) {
            selectedDate = null;
            adapter.notifyDataSetChanged();
            return;
        }
        selectDate(date);
    }

    /**
     * Picks the day of [date] and shows its month, without telling onDateSelected. A day outside
     * the range or refused by the filter is not picked; the result says whether it was.
     */
    public boolean selectDate(Date date) {
        // The range and the filter are checked on the day's start, so any time within that day
        // works.
        if (date == null || !isSelectable(startOfDay(date))) {
            return false;
        }
        selectedDate = startOfDay(date);
        adapter.notifyDataSetChanged();
        int position = monthIndexOf(selectedDate);
        if (position >= 0) {
            setSelection(position);
        }
        // Only onDateChanged is told here, unlike after a tap.
        if (pickListener != null) {
            pickListener.onDateChanged(selectedDate.getTime());
        }
        return true;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** The position of the month holding [day], or -1. */
    protected int monthIndexOf(Calendar day) {
        for (int i = 0; i < months.size(); i++) {
            Calendar month = months.get(i);
            // Compared by year and month fields, so the day's time does not matter.
            if (month.get(Calendar.YEAR) == day.get(Calendar.YEAR) && month.get(Calendar.MONTH) == day.get(Calendar.MONTH)) {
                return i;
            }
        }
        return -1;
    }

    protected int getMonthCount() {
        return months.size();
    }

    private Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private boolean isSelectable(Calendar day) {
        // Both bounds are inclusive: a day equal to minDate or maxDate passes, since all three are
        // midnights in timeZone.
        if (minDate == null || day.before(minDate) || day.after(maxDate)) {
            return false;
        }
        return selectableFilter == null || selectableFilter.isDateSelectable(day.getTime());
    }

    private boolean isSameDay(Calendar a, Calendar b) {
        // Compares each calendar's own fields; here both sides come from the same zone, so this is
        // the same day in that zone. A null side never matches.
        return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private void onDayTapped(Calendar day) {
        Calendar previous = selectedDate;
        // A tap on the day already picked does nothing and tells no one.
        if (isSameDay(previous, day)) {
            return;
        }
        // Unlike selectDate, this does not scroll, because the tapped cell is already on screen.
        selectedDate = day;
        adapter.notifyDataSetChanged();
        // The order is onDateUnselected for the old day, if any, then onDateChanged, then
        // onDateSelected, all after the rows were asked to redraw.
        if (pickListener != null) {
            if (previous != null) {
                pickListener.onDateUnselected(previous.getTime());
            }
            pickListener.onDateChanged(day.getTime());
            pickListener.onDateSelected(day.getTime());
        }
    }

    /** One row per month: its title, the weekday initials and six weeks of day cells. */
    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Calendar month = months.get(position);
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);

            SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            titleFormat.setTimeZone(timeZone);
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setText(titleFormat.format(month.getTime()));
            monthView.addView(title);

            // The week start comes from the month's calendar, which Calendar.getInstance made for
            // the default locale.
            int firstDayOfWeek = month.getFirstDayOfWeek();
            // getShortWeekdays is indexed 1 to 7 starting at Calendar.SUNDAY; index 0 is empty.
            String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
            LinearLayout header = newRow(context);
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                // Rotates the week so it begins at firstDayOfWeek: with Monday (2) first, i = 0
                // gives 2 and i = 6 gives 1, Sunday.
                int weekday = (firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1;
                header.addView(newCell(context, weekdays[weekday]));
            }
            monthView.addView(header);

            Calendar day = (Calendar) month.clone();
            // The days between the week start and the 1st: if the 1st is a Wednesday (4) and weeks
            // start on Sunday (1), the offset is 3 and the grid starts on the Sunday before.
            int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
            day.add(Calendar.DAY_OF_MONTH, -offset);
            for (int week = 0; week < WEEKS_IN_MONTH; week++) {
                LinearLayout row = newRow(context);
                for (int i = 0; i < DAYS_IN_WEEK; i++) {
                    final Calendar cellDay = (Calendar) day.clone();
                    TextView cell = newCell(context, "");
                    // Cells of the neighbouring months stay blank and get no click listener.
                    if (cellDay.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                        cell.setText(String.valueOf(cellDay.get(Calendar.DAY_OF_MONTH)));
                        boolean selectable = isSelectable(cellDay);
                        boolean selected = isSameDay(cellDay, selectedDate);
                        cell.setEnabled(selectable);
                        cell.setSelected(selected);
                        cell.setTextColor(selected ? Color.WHITE : selectable ? Color.BLACK : Color.LTGRAY);
                        cell.setBackgroundColor(selected ? Color.rgb(0, 96, 252) : Color.TRANSPARENT);
                        // Only selectable days get a listener. cellDay is a clone per cell, so
                        // each listener keeps its own day while day moves on.
                        if (selectable) {
                            cell.setOnClickListener(v -> onDayTapped(cellDay));
                        }
                    }
                    row.addView(cell);
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                monthView.addView(row);
            }
            return monthView;
        }

        private LinearLayout newRow(Context context) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            return row;
        }

        private TextView newCell(Context context, String text) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            // 8 units of padding above and below, scaled by the display density into pixels.
            int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
            cell.setPadding(0, padding, 0, padding);
            cell.setText(text);
            // Width 0 with weight 1 shares the row equally among the seven cells.
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            return cell;
        }
    }
}
