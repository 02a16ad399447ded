/*
 * A form field where the user picks a calendar date and then one time slot from a grid; the choice
 * is reported as an ISO 8601 string. Choosing a date, either from the picker's listener or from
 * setValue, runs selectDate, which refills the grid with that day's times from calendarDataModel.
 * setFieldValue holds an incoming value in selectedTime until the grid's first layout change, then
 * replays it once. getFieldValue rebuilds the timestamp in targetTimeZone from the picker's date
 * and the grid's time string, and isValid and the error texts depend on which of the two is
 * missing.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachment.ScheduleCalculator
import app.screens.ScreenActions
import app.util.Strings
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import calendarpicker.CalendarPickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.json.JSONObject
import calendardata.CalendarDataModel

class CalendarPickerSlotsField(activityBase: MainActivity2, field: FormField, baseViewController: ScreenActions) :
    CalendarFieldView<CalendarDataModel>(activityBase, field, baseViewController) {

    /**
     * Holds a value passed to setFieldValue before the grid was laid out; it is cleared as soon as
     * it has been applied.
     */
    private var selectedTime: String? = null

    /**
     * Becomes true on the grid's first layout change; from then on setFieldValue applies values at
     * once instead of storing them.
     */
    private var gridLaidOut = false

    init {
        bindViews(activityBase)

        this.calendarPickerView?.setOnDateSelectedListener(object : CalendarPickerView.DatePickListener {
            override fun onDateSelected(date: Date) {
                selectDate(date)
            }

            override fun onDateUnselected(date: Date) {
                // nothing to do when a date is unselected
            }
        })

        timeSelectionGrid?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
            ) {
                // The listener removes itself, so the pending value is replayed on the first
                // layout pass only.
                timeSelectionGrid?.removeOnLayoutChangeListener(this)
                gridLaidOut = true

                // apply a value that was set before the grid was laid out
                selectedTime?.let {
                    setValue(it)
                    selectedTime = null
                }
            }
        })
    }

    private fun setValue(value: String) {
        // The model's format is cloned so that switching the zone to UTC here does not change the
        // instance getFieldValue formats with.
        val format: SimpleDateFormat = calendarDataModel.iso8601Format.clone() as SimpleDateFormat
        format.timeZone = TimeZone.getTimeZone("UTC")
        // parse throws ParseException on text it cannot read; setFieldValue only filters out empty
        // strings.
        val date = format.parse(value)
        // The time is rendered with the same timeFormat that getFieldValue uses to parse the
        // grid's selectedValue, so the strings match.
        val outTime = calendarDataModel.timeFormat.format(date)
        calendarPickerView?.setSelectedDate(date)
        selectDate(date)
        // This must follow selectDate, because selectDate replaces the grid's selections.
        timeSelectionGrid?.selectValue(outTime)
    }

    override fun createDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): CalendarDataModel {
        return CalendarDataModel(fieldDataJ, timeZone)
    }

    private fun selectDate(date: Date) {
        showVisitTimes(date)
        setErrorStatus(false)
        beginSceneTransition()
        // A day with no times empties the grid, so no time of an earlier day stays chosen.
        val selections = calendarDataModel.getTimesForDay(date)
        timeSelectionGrid?.setSelections(selections ?: emptyList())
        timeSelectionGrid?.visibility = View.VISIBLE
        timeSelectionGrid?.setOnTimeClickListener { setErrorStatus(false) }
    }

    /**
     * With no date picked, the base title is used; once a date exists, only the time can be
     * missing.
     */
    override val errorTitle: String?
        get() = if (calendarPickerView?.selectedDate == null) {
            super.errorTitle
        } else {
            Strings.localize("Visit time")
        }

    override fun getFieldErrorMessage(): String
        = if (calendarPickerView?.selectedDate == null) {
            Strings.localize("Please pick a date.")
        } else {
            Strings.localize("You must select at least one time slot before you can continue.")
        }

    override fun getFieldValue(): Any? {
        // return null if date or time is not set
        if (calendarPickerView?.selectedDate == null) return null

        // A null grid gives null here rather than false, so it passes this check and is caught by
        // the elvis on the next line.
        if (timeSelectionGrid?.hasSelection() == false) return null
        val time = timeSelectionGrid?.selectedValue ?: return null

        // calender date
        val date = DateTime(calendarPickerView?.selectedDate)

        // time of day in target timezone
        val timeCal = Calendar.getInstance(targetTimeZone)
        val t = calendarDataModel.timeFormat.parse(time) ?: return null
        timeCal.time = t

        // join into calender date with timezone
        val tz = ScheduleCalculator.startOfDay(targetTimeZone)
        // Joda months run 1 to 12 and Calendar.MONTH runs 0 to 11, so March (3) becomes 2.
        tz.set(Calendar.MONTH, date.monthOfYear - 1)
        tz.set(Calendar.DAY_OF_MONTH, date.dayOfMonth)
        tz.set(Calendar.YEAR, date.year)
        tz.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY))
        tz.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE))

        // For example, 5 March at 14:30 in targetTimeZone is formatted by iso8601Format as that
        // instant.
        return calendarDataModel.iso8601Format.format(tz.time)
    }

    override fun setFieldValue(value: Any?) {
        // Non-strings and empty strings are ignored, and the current selection stays as it is.
        if (value is String && value.isNotEmpty()) {
            if (gridLaidOut) setValue(value) else selectedTime = value
        }
    }

    override val layout: Int
        get() = R.layout.field_calendar_picker_slots

    override fun isValid(): Boolean {
        // Valid only when both a date and a time are chosen, because getFieldValue returns null
        // otherwise.
        return getFieldValue() != null
    }

    companion object {

        private var formKey: String = "formCalendarPickerSlots"

        fun create(
                context: MainActivity2,
                root: ViewGroup,
                field: FormField,
                index: Int,
                controllerActions: ScreenActions
        ): Boolean {
            // The renderer adds the new view to root at index; this always returns true.
            val fieldView = CalendarPickerSlotsField(context, field, controllerActions)
            val renderer = ScreenFieldRenderer
            renderer.addFieldView(fieldView, root, index)
            if (root is ConstraintLayout) {
                // extra padding when placed in a ConstraintLayout
                renderer.applyFieldPadding(context, field)
            }
            return true
        }

        fun getFormKey(): String {
            return formKey
        }
    }
}
