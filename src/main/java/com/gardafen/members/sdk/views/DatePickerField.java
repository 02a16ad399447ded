/*
 * A date field built from two text views. The current day lives in calendar, and initialCalendar
 * keeps the starting day for reset. updateDisplay is the one place that turns calendar into the
 * shown text and writes the field's text back. A tap builds a fresh dialog holding a
 * CalendarPickerView, which is exposed through getCalendarView only while the dialog is open.
 * Values cross the field boundary as "yyyy-MM-dd" strings, parsed and formatted in the US locale.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FormField;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.attachment.FormFieldView;
import calendarpicker.CalendarPickerView;
import fieldlayout.ScreenFieldRenderer;

/**
 * A date field: the field's title above the picked date (or the field's placeholder). A tap opens
 * a calendar dialog from today to a year on; picking a day closes it (see DateSelectionListener).
 * The value is the picked day as "yyyy-MM-dd", null while none is picked; the field's text, in the
 * same form, is the starting value.
 */
@SuppressLint("ViewConstructor")
public class DatePickerField extends LinearLayout implements FormFieldView {

    public static final String TYPE = "datePicker";

    private static final String VALUE_FORMAT = "yyyy-MM-dd";

    private final FormField field;
    private final TextView titleView;
    private final TextView dateView;
    private final Calendar initialCalendar;
    private Calendar calendar;
    private CalendarPickerView calendarView;

    public DatePickerField(Context context, FormField field) {
        super(context);
        this.field = field;
        field.view = this;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setText(field.title);
        addView(titleView);

        dateView = new TextView(context);
        dateView.setGravity(Gravity.CENTER_VERTICAL);
        dateView.setHint(field.placeholder);
        addView(dateView);

        initialCalendar = parse(field.text);
        // A clone, so changes to calendar never alter the starting day that reset goes back to.
        calendar = initialCalendar == null ? null : (Calendar) initialCalendar.clone();
        updateDisplay();
        setOnClickListener(v -> showCalendar());
    }

    public static boolean addToRoot(Context context, ViewGroup root, FormField field, int index) {
        DatePickerField view = new DatePickerField(context, field);
        boolean added = ScreenFieldRenderer.Helper.addToParent(context, root, index, view, field);
        ScreenFieldRenderer.Helper.applyFieldPadding(context, field);
        return added;
    }

    /** The picked day, or null. */
    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        // This does not change the shown text or the field's text; updateDisplay does that.
        this.calendar = calendar;
    }

    /** The calendar of the open dialog, or null while none is open. */
    public CalendarPickerView getCalendarView() {
        return calendarView;
    }

    /** Shows the picked day (medium date), or the placeholder, and stores it as the field's text. */
    public void updateDisplay() {
        if (calendar == null) {
            dateView.setText(null);
            // With no day picked, the field's text is empty and dateView falls back to its
            // placeholder hint.
            field.text = "";
            return;
        }
        dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime()));
        // The screen shows the device locale's medium date, while the field's text keeps the fixed
        // "yyyy-MM-dd" form.
        field.text = format(calendar);
    }

    private void showCalendar() {
        Dialog dialog = new Dialog(getContext());
        CalendarPickerView view = new CalendarPickerView(getContext());
        Calendar today = new GregorianCalendar();
        Calendar lastDay = new GregorianCalendar();
        lastDay.add(Calendar.YEAR, 1);
        // The picker runs from now to the same moment one year on, in the device's default time
        // zone.
        view.init(today.getTime(), lastDay.getTime(), today.getTimeZone());
        if (calendar != null) {
            view.setSelectedDate(calendar.getTime());
        }
        view.setOnDateSelectedListener(new DateSelectionListener(dialog, this));
        calendarView = view;
        // Clearing on dismiss keeps getCalendarView from returning the calendar of a closed
        // dialog.
        dialog.setOnDismissListener(d -> calendarView = null);
        dialog.setContentView(view);
        dialog.show();
    }

    private static Calendar parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // The US locale keeps digits and parsing the same on every device. Text that does not
            // match gives null, just as empty text does.
            Date date = new SimpleDateFormat(VALUE_FORMAT, Locale.US).parse(text);
            Calendar parsed = new GregorianCalendar();
            parsed.setTime(date);
            return parsed;
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Calendar calendar) {
        return new SimpleDateFormat(VALUE_FORMAT, Locale.US).format(calendar.getTime());
    }

    /** Whether the field holds a day (AppointmentScreen passes on only such changes). */
    public boolean isValid() {
        return calendar != null;
    }

    @Override
    public Object getFieldValue() {
        return calendar == null ? null : format(calendar);
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public void refresh() {
        titleView.setText(field.title);
        updateDisplay();
    }

    @Override
    public void reset() {
        calendar = initialCalendar == null ? null : (Calendar) initialCalendar.clone();
        updateDisplay();
    }

    @Override
    public void setFieldValue(Object value) {
        // Any value is read through toString. An unparseable value clears the picked day.
        calendar = value == null ? null : parse(value.toString());
        updateDisplay();
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
