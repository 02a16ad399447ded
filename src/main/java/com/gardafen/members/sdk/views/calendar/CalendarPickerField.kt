/*
 * Implements a form field that collects one date and time for each placeholder slot listed in a
 * `SelectionHeader`. The header's selected index is shared state: picking a calendar date clears
 * the time stored for that slot, rebuilds the time grid for that day and refreshes the header.
 * Clicking a time stores it in `selectedTimes`, refreshes the header and advances it to the next
 * slot. Values are exchanged as a map from each `nameValues` entry to a UTC timestamp string.
 * `setFieldValue` replays each entry through the same calendar, grid and header calls, advancing
 * the header once per entry.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachment.ScheduleCalculator
import app.attachment.TdLog as AppLog
import app.screens.ScreenActions
import app.util.Strings
import com.gardafen.members.sdk.MainActivity2 as ActivityBase
import com.gardafen.members.sdk.data.FormField
import calendarpicker.CalendarPickerView
import fieldlayout.ScreenFieldRenderer
import res.IdRes
import res.LayoutRes
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import org.json.JSONObject
import models.TimeFieldModel

/**
 * A [CalendarPickerView] field with support for selecting specific time-slots.
 *
 * Usage:
 *  - to attach this component to a layout, use the companion object's `attach` method
 *  - to read and write the field data, use setFieldValue and getFieldValue methods
 *  - for validation, inspect the error methods
 */
internal class CalendarPickerField(activityBase: ActivityBase,
                                   field: FormField,
                                   baseViewController: ScreenActions) :
    CalendarFieldView<TimeFieldModel>(activityBase, field, baseViewController) {

    /**
     * Short time style whose zone is set in `init` to the model's timezone, so grid time strings
     * parse in that zone.
     */
    private val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * A map between date slot index and currently selected time at that index
     */
    private val selectedTimes: HashMap<Int, String?> = HashMap()
    /**
     * Assigned in `init` only after `bindViews` has inflated the layout.
     */
    private val header: SelectionHeader
    /**
     * Kept in step with the header and the base view by `setErrorStatus`.
     */
    private var errorStatus = false

    companion object {
        private var FORM_NAME = "formCalendarPicker"

        /**
         * Attaches a [CalendarPickerField] to the given parent.
         */
        fun attach(context: ActivityBase, root: ViewGroup, field: FormField,
                   position: Int, controllerActions: ScreenActions): Boolean {
            val calendarField = CalendarPickerField(context, field, controllerActions)
            ScreenFieldRenderer.addFieldView(calendarField, root, position)
            // Padding is applied only for a `ConstraintLayout` parent; the method returns true
            // either way.
            if (root is ConstraintLayout)
                ScreenFieldRenderer.applyFieldPadding(context, field)
            return true
        }

        val formName: String
            get() = FORM_NAME
    }

    init {
        // Must run first so that `findViewById`, `calendarPickerView` and `timeSelectionGrid`
        // below resolve to inflated views.
        bindViews(activityBase)
        timeFormat.timeZone = calendarDataModel.timezone
        header = findViewById<SelectionHeader>(IdRes.selection_header)!!.apply {
            // With a single placeholder the header is hidden but still tracks the selection.
            visibility = if (calendarDataModel.placeholders.size > 1) View.VISIBLE else View.GONE
            setSelections(calendarDataModel.placeholders)
            setTimezone(calendarDataModel.timezone)
            setOnItemSelectListener { itemView, dateTime ->
                onHeaderItemSelected(activityBase, field, itemView, dateTime)
            }
        }

        calendarPickerView?.setOnDateSelectedListener(object : CalendarPickerView.DatePickListener {
            override fun onDateSelected(date: Date) {
                // A new date invalidates the time chosen earlier for the active slot; storing null
                // makes `onHeaderItemSelected` clear the grid for it later.
                selectedTimes.put(header.selectedDateIndex, null)

                val dateTime = ScheduleCalculator.startOfDay(targetTimeZone)
                dateTime.time = date

                timeSelectionGrid?.clearSelection()

                setErrorStatus(false)
                // The grid is rebuilt and cleared before `refreshHeader`, so the header receives
                // the new date with a null time.
                updateTimeGrid(dateTime)
                refreshHeader()
            }

            override fun onDateUnselected(date: Date) {}
        })

        timeSelectionGrid?.setOnTimeClickListener { time -> onTimeClicked(time) }
        timeSelectionGrid?.setItemValidationListener { time -> validateTime(time) }
    }

    private fun onHeaderItemSelected(activityBase: ActivityBase,
                                     fieldDescriptor: FormField,
                                     view: View?,
                                     dateTime: Calendar?) {
        setErrorStatus(false)
        // A null `dateTime` means the slot has no date yet, so the calendar is reset to the
        // model's full range and the time section is hidden.
        if (dateTime != null) {
            calendarPickerView?.syncToDate(dateTime.time, false)
            updateTimeGrid(dateTime)

            // Restores the time previously chosen for this slot, or clears the grid if there is
            // none.
            selectedTimes[header.selectedDateIndex]?.also {
                timeSelectionGrid?.selectValue(it)
            } ?: timeSelectionGrid?.clearSelection()

            refreshHeader()
        } else {
            calendarPickerView?.initCalendar(activityBase, fieldDescriptor,
                    calendarDataModel.startDate.time, calendarDataModel.endDate.time, targetTimeZone)
            hideTimeSection()
        }
    }

    private fun onTimeClicked(time: String) {
        // The time is stored and the header refreshed before `selectNextItem`, so the current slot
        // receives the time and the next click fills the following slot.
        selectedTimes[header.selectedDateIndex] = time
        setErrorStatus(false)
        refreshHeader()
        header.selectNextItem()
    }

    /**
     * Combines the calendar's selected day with the hour and minute of the grid string; for
     * example, a string that parses to 14:30 is checked as 14:30 on that day by
     * `header.containsDate`. Returns true when no day is selected or the string does not parse.
     */
    private fun validateTime(time: String): Boolean {
        var result = true
        val dateTime = ScheduleCalculator.startOfDay(targetTimeZone)

        val selectedDate = calendarPickerView?.selectedDate
        val timeToValidate = parseTime(time)
        if (selectedDate != null && timeToValidate != null) {
            dateTime.time = selectedDate
            // set on time date
            dateTime[Calendar.HOUR_OF_DAY] = timeToValidate[Calendar.HOUR_OF_DAY]
            dateTime[Calendar.MINUTE] = timeToValidate[Calendar.MINUTE]

            result = header.containsDate(dateTime)
        }

        return result
    }

    /**
     * Parses the given time string/
     *
     * @param time [String] - a time string formatted using [timeFormat].
     * @return [Calendar] - the time string parsed as [Calendar] or `null` on error.
     */
    private fun parseTime(time: String): Calendar? {
        // Any parse failure yields null instead of propagating.
        val timeToValidate = try {
            timeFormat.parse(time)
        } catch (e: Throwable) {
            null
        }

        return timeToValidate?.let {
            // Wraps the parsed time in a calendar in the target zone; callers read its hour and
            // minute fields.
            ScheduleCalculator.startOfDay(targetTimeZone).also { it.time = timeToValidate }
        }
    }

    override val layout: Int get() {
        return LayoutRes.vw_calendar_picker
    }

    private fun refreshHeader() {
        // Without a selected date the header is left unchanged.
        calendarPickerView?.selectedDate?.also { date ->
            val time: String? = timeSelectionGrid?.selectedValue
            val dateItem = ScheduleCalculator.startOfDay(targetTimeZone)
            dateItem.time = date

            val timeItem = time?.let { parseTime(it) }
            header.updateSelectedItem(dateItem, timeItem)
        }
    }

    private fun updateTimeGrid(calendar: Calendar) {
        timeSelectionGrid?.apply {
            showVisitTimes(calendar.time)
            // A scene transition starts only when the grid is already on screen; a hidden grid is
            // revealed after its times are set.
            if (visibility == View.VISIBLE) {
                beginSceneTransition()
            }
            this.setSelections(calendarDataModel.getTimeList(calendar))
            if (this.visibility == View.GONE) {
                showTimeSection()
            }
        }
    }

    /**
     * Collects the distinct values from `getFieldValue`, so equal timestamps, or several nulls,
     * count once.
     */
    private fun getTimesHashSet(): HashSet<*> {
        val formValuesMap = getFieldValue() as Map<*, *>
        return HashSet(formValuesMap.values)
    }

    override fun isFilled(): Boolean {
        val timesHashSet = getTimesHashSet()
        // The size check compares distinct values with the slot count; for example, three slots
        // where two share a timestamp give a set size of 2, not 3.
        return header.hasNoCompleteItems() && timesHashSet.size == header.selectionItemsSize
    }

    override val errorTitle: String? get() {
        // if date not selected
        return if (calendarPickerView?.selectedDate == null) super.errorTitle
        //else attempt to generate error message relative to current selection
        else if (header.selectionItems.size != 1) {
            // Prefers the current item if it is incomplete, otherwise the header's last invalid
            // item; its placeholder, when not empty, prefixes "visit time".
            val invalidItem = header.selectedItem.takeIf { !it.isComplete } ?: header.lastInvalidItem

            return StringBuilder().apply {
                invalidItem?.placeholder?.takeIf { it.isNotEmpty() }?.also { append("$it ") }
                append(Strings.localize("visit time"))
            }.toString()
        } else Strings.localize("Visit time")
    }

    override fun isTimeMissing(includeErrorMessage: Boolean): Boolean {
        // Reports nothing unless the caller asks for error messages.
        return includeErrorMessage && (
                header.hasNoCompleteItems() || timeSelectionGrid?.hasSelection()?.not() ?: false)
    }

    override fun getFieldErrorMessage(): String? {
        // Checks run in order: no date, then no grid selection, then any slot without a time.
        return if (calendarPickerView?.selectedDate == null)
            Strings.localize("Please pick a date.")
        else when {
            timeSelectionGrid?.hasSelection()?.not() ?: false ->
                Strings.localize("You must select at least one time slot before you can continue.")
            header.selectionItems.any {!it.isTimeSelected} ->
                Strings.localize("calendar_error_select_all")
            else -> null
        }
    }

    override fun getFieldValue(): Any {
        // Timestamps are written in UTC with a literal Z; for example, 14:30 in a zone two hours
        // ahead is written as 12:30.
        val utcDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        utcDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")

        val calendars = header.calendars
        val result = HashMap<String, String?>()
        // Header calendars pair by index with `nameValues` keys, and a null calendar gives a null
        // value.
        calendars.forEachIndexed { index, calendar ->
            result[calendarDataModel.nameValues[index]] = calendar?.time?.let {
                utcDateTimeFormat.format(it)
            }
        }

        return result
    }

    public override fun getErrorStatus(): Boolean {
        return errorStatus
    }

    override fun setErrorStatus(hasError: Boolean) {
        errorStatus = hasError
        header.setErrorStatus(hasError)
        super.setErrorStatus(hasError)
    }

    override fun setFieldValue(value: Any) {
        // Non-map input is ignored without error.
        if (value !is Map<*, *>) return

        @Suppress("UNCHECKED_CAST")
        value as Map<String, String?>
        val utcDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        utcDateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")

        // Every branch calls `header.selectNextItem` once, keeping the header's active slot
        // aligned with `index`.
        calendarDataModel.nameValues.forEachIndexed { index, placeHolder ->
            value[placeHolder]?.also {
                // The literal string "null" is treated like a missing value.
                if (it != "null") {
                    val dateTime = try {
                        utcDateTimeFormat.parse(it)
                    } catch (e: ParseException) {
                        AppLog.error(this, "Failed to parse time: $it")
                        header.selectNextItem()
                        return@forEachIndexed
                    }

                    val dateTimeCalendar = Calendar.getInstance(targetTimeZone).apply { time = dateTime }
                    calendarPickerView?.selectDate(dateTimeCalendar.time)
                    updateTimeGrid(dateTimeCalendar)
                    timeSelectionGrid?.selectValue(calendarDataModel.getTime(dateTimeCalendar))

                    // The header is refreshed before it advances, so the restored date and time
                    // land in the current slot.
                    refreshHeader()
                    header.selectNextItem()
                    selectedTimes[index] = calendarDataModel.getTime(dateTimeCalendar)
                } else header.selectNextItem()
            } ?: header.selectNextItem()
        }

        // After the replay, the header points at the first slot still lacking a valid selection.
        header.selectFirstInvalidItem()
    }

    /**
     * Builds the model from the field JSON and zone.
     */
    override fun createDataModel(fieldDataJ: JSONObject, timeZone: TimeZone) = TimeFieldModel(fieldDataJ, timeZone)
}
