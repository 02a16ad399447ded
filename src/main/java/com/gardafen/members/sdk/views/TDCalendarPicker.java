package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.data.FormField;

import java.util.Date;
import java.util.TimeZone;

import calendarpicker.CalendarPickerView;

/**
 * The calendar of the calendar form fields: one month is on screen at a time and the previous and
 * next buttons beside it move between the months of the field's date range.
 */
public class TDCalendarPicker extends CalendarPickerView {

    private View previousButton;
    private View nextButton;
    private int shownMonth;

    public TDCalendarPicker(Context context) {
        super(context);
    }

    public TDCalendarPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the field's range from [startDate] to [endDate] in [timeZone] and clears the picked day;
     * the calendar is described to accessibility by the field's title.
     */
    public void initCalendar(MainActivity2 activity, FormField field, Date startDate, Date endDate, TimeZone timeZone) {
        init(startDate, endDate, timeZone);
        if (field != null && field.title != null && !field.title.isEmpty()) {
            setContentDescription(field.title);
        }
        setSelection(0);
    }

    /** [previous] shows the month before the one on screen, [next] the month after it. */
    public void setNavigationButtons(View previous, View next) {
        previousButton = previous;
        nextButton = next;
        previous.setContentDescription("Previous month");
        next.setContentDescription("Next month");
        // Buttons without an image of their own get the platform's arrows.
        if (previous instanceof ImageView && ((ImageView) previous).getDrawable() == null) {
            ((ImageView) previous).setImageResource(android.R.drawable.ic_media_previous);
        }
        if (next instanceof ImageView && ((ImageView) next).getDrawable() == null) {
            ((ImageView) next).setImageResource(android.R.drawable.ic_media_next);
        }
        previous.setOnClickListener(v -> showMonth(shownMonth - 1));
        next.setOnClickListener(v -> showMonth(shownMonth + 1));
        updateNavigationButtons();
    }

    /** Picks the day of [date] and shows its month; with [notify] the listener hears of it as a pick. */
    public void syncToDate(Date date, boolean notify) {
        if (selectDate(date)) {
            if (notify && pickListener != null) {
                pickListener.onDateSelected(getSelectedDate());
            }
        }
    }

    /** Measures and draws the months again, e.g. after the field's width changed. */
    public void refreshLayout() {
        invalidateViews();
        requestLayout();
    }

    /** Every month change goes through here, so the buttons follow the month on screen. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        shownMonth = position;
        updateNavigationButtons();
    }

    private void showMonth(int position) {
        if (position < 0 || position >= getMonthCount()) {
            return;
        }
        setSelection(position);
    }

    private void updateNavigationButtons() {
        int position = shownMonth;
        if (previousButton != null) {
            previousButton.setEnabled(position > 0);
            previousButton.setAlpha(position > 0 ? 1f : 0.3f);
        }
        if (nextButton != null) {
            boolean hasNext = position < getMonthCount() - 1;
            nextButton.setEnabled(hasNext);
            nextButton.setAlpha(hasNext ? 1f : 0.3f);
        }
    }
}
