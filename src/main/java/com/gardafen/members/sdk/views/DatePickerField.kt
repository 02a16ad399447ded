package com.gardafen.members.sdk.views

import android.app.Dialog
import calendarpicker.CalendarPickerView
import java.util.Date
import java.util.GregorianCalendar

/**
 * Listener that closes the date dialog and copies the selected date into the date picker field.
 *
 * @param dialog Dialog containing the calendar.
 * @param datePickerField Date picker field that receives the selected date.
 */
internal class DateSelectionListener internal constructor(
        private val dialog: Dialog,
        private val datePickerField: DatePickerField
) : CalendarPickerView.DatePickListener {
    /**
     * Dismisses first, then replaces the field's calendar with a fresh one set to now.
     */
    override fun onDateSelected(date: Date) {
        dialog.dismiss()
        datePickerField.calendar = GregorianCalendar()

        // The date comes from the calendar view, not from the callback argument; with no view or
        // no selection the field holds the current time and its display is not refreshed.
        datePickerField.calendarView?.let { calView ->
            calView.getSelectedDate()?.let { selectedDate ->
                val calendar = datePickerField.calendar
                calendar?.timeInMillis = selectedDate.time
                datePickerField.updateDisplay()
            }
        }
    }

    /**
     * Only a final pick updates the field; intermediate changes are ignored.
     */
    override fun onDateChanged(date: Date) {

    }
}
