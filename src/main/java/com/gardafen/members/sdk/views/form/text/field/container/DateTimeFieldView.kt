/*
 * Shows a chosen day and time of day as a text label and, when the label is clicked, opens a
 * dialog with four wheel pickers for day, hour, minute and AM/PM. Configuration comes from the
 * field params and action data in init, which builds the option arrays once and sets up a
 * SlotFinder. Picker changes go through dateWasSelected, which snaps the selection to a slot from
 * the SlotFinder and rewrites the label. stop() computes the stored day, hour, minute and AM/PM
 * indices, either by parsing selectedText or from the current time. updateDisplayText turns those
 * indices, or the live picker values, into text. The indices persist between dialogs and seed the
 * pickers each time showDatePickerDialog rebuilds them.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.attachment.AppFonts
import app.attachment.TdLog as AppLog
import app.attachment.AppUtils

import app.form.support.DatePickerSetup
import app.form.support.FieldIconFactory
import forms.Forms

import app.screen.BaseScreen

import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FontUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.ObservableNumberPicker
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

import res.R

import scheduling.AmPm
import scheduling.Day
import scheduling.SlotFactory
import scheduling.SlotFinder
import scheduling.Slot
import scheduling.TimeOfDay
import scheduling.TimeOfDayFactory

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import app.util.Strings

import display.DensityUtils

import kotlin.math.ceil

/**
 * displayText, the dialog's dismiss listener and the parsing branch of stop() dereference
 * controller with !!, so those paths expect a non-null controller.
 */
@SuppressLint("ViewConstructor")
class DateTimeFieldView(tdField: FormField,
                        mainAct: MainActivity2,
                        controller: BaseScreen?)
    : FormFieldView(tdField, mainAct, controller), TimeFieldContainer {

    /**
     * Hour bounds come from the action data, or default to 7 and 21. stop() uses them to clamp the
     * default time and to roll it to tomorrow, and both are passed to the SlotFinder.
     */
    private var minHour: Int = 0
    private var maxHour: Int = 0
    /**
     * Both are set by initHourAndMinuteOptions. minutesInHour is the value of the last minute
     * option (40 or 45), not 60, and stop() treats a minute at or above it as rolling into the
     * next hour.
     */
    private var hoursInDay = 0
    private var minutesInHour = 0
    /**
     * Offset in seconds that adjustForTimeZone adds to the current time; the default 3600 puts the
     * suggested time one hour ahead.
     */
    private var timeInterval: Float = 0.0f
    /**
     * Field value to restore; when it is null or blank, stop() derives the indices from the
     * current time instead.
     */
    private var selectedText: String? = null
    private var instructionText: String = ""
    /**
     * When set, "ASAP" is prepended as day option 0, which shifts every real day up by one index.
     */
    private var nextAvailableOption: Boolean = false

    /**
     * Called from the text setter, so every updateDisplayText call notifies it.
     */
    override var itemChangedListener: DropdownField.ItemChangedListener? = null

    /**
     * Null until the dialog is first shown. After dismissal they still point at the old dialog's
     * pickers, so updateDisplayText keeps reading their values.
     */
    private var dayPicker: ObservableNumberPicker? = null
    private var hourPicker: ObservableNumberPicker? = null
    private var minutePicker: ObservableNumberPicker? = null
    private var amPmPicker: ObservableNumberPicker? = null

    var has24HoursFormat = false
        private set
    /**
     * Built once in readTdFieldOptions; setTimeInterval updates its interval later.
     */
    private var slotFinder: SlotFinder? = null

    //UI
    private var doneButton: TextView? = null
    private var titleView: TextView? = null
    var datePickerTextView: FormTextLabelTextView? = null
        private set

    /**
     * Opens the dialog only when the params contain the date picker option and do not contain the
     * view-only option.
     */
    private val fieldClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            AppLog.debug(this, "Field clicked " + tdField.name)
            if (tdField.params?.contains("TDFieldOptionDatePicker") == true &&
                tdField.params?.contains("TDFieldOptionViewOnly") != true) {
                showDatePickerDialog()
            }
        }
    }

    /**
     * A value of -1 means unset; updateDisplayText maps it, like any other out-of-range index, to
     * the first option of that array.
     */
    private var dayIndex: Int = -1
    private var hourIndex: Int = -1
    private var minuteIndex: Int = -1
    private var amPmIndex: Int = -1

    /**
     * In the hour, minute and AM/PM arrays, index 0 is the blank " " entry.
     */
    private var dayOptions: Array<String> = arrayOf()
    private var hourOptions: Array<String> = arrayOf()
    private var minuteOptions: Array<String> = arrayOf()
    private var amPmOptions: Array<String> = arrayOf()

    /**
     * Translated display labels, parallel to dayOptions and amPmOptions index by index.
     */
    private var dayLabels: Array<String> = arrayOf()
    private var amPmLabels: Array<String> = arrayOf()

    override val statusContainer: ViewGroup = FieldIconFactory.createContainerLayout(context, resources)
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)

    /**
     * Returns the controller's zone ID, or null when there is no controller or the ID is blank.
     */
    val timeZone: String?
        get() {
            val controllerTimeZone = controller?.timeZone
            return if (controllerTimeZone != null && !controllerTimeZone.isBlank())
                controllerTimeZone
            else
                null
        }

    /**
     * readTdFieldOptions adds the text label, so the children end up in this order: label,
     * leftIcon, statusContainer.
     */
    init {
        readTdFieldOptions()
        addView(leftIcon)
        statusContainer.addView(lockedIcon)
        addAsyncViews(statusContainer)
        addView(statusContainer)
        applyViewOnlyOption()
        runAsyncValidation()
        Forms.checkField(this, tdField)
    }

    /**
     * Runs as the change callback of every picker. It builds a slot from the current picker values
     * and asks the SlotFinder for a valid slot. The pickers are then moved to that slot, or all
     * reset to index 0 when none is found. It returns early if the dialog has not built the
     * pickers yet.
     */
    private fun dateWasSelected() {
        val dayPick = dayPicker ?: return
        val hourPick = hourPicker ?: return
        val minutePick = minutePicker ?: return
        val amPmPick = amPmPicker ?: return
        val slot = findSelectedSlot()
        val dayIx: Int
        val minuteIx: Int
        val hourIx: Int
        val amPmIx: Int
        // Maps the slot back to picker indices: in 12-hour mode, hour 14 becomes display hour 2
        // with "PM". An index of -1 results if the value is not among the options.
        if (slot != null) {
            val day = slot.day
            val time = slot.time
            dayIx = indexOfString(dayOptions, day.string)
            minuteIx = indexOfInt(minuteOptions, time.minute)
            hourIx = indexOfInt(hourOptions, toDisplayHour(time.hour))
            amPmIx = indexOfString(amPmOptions, amPmString(time.hour))
        } else {
            dayIx = 0
            minuteIx = 0
            hourIx = 0
            amPmIx = 0
        }
        // Only pickers whose value differs from the target are moved.
        setPickerValue(dayPick, dayIx)
        setPickerValue(hourPick, hourIx)
        setPickerValue(minutePick, minuteIx)
        setPickerValue(amPmPick, amPmIx)
        updateDisplayText()
    }

    /**
     * Returns null when the pickers are missing, the selection can't be turned into a slot, or the
     * finder has no match.
     */
    private fun findSelectedSlot(): Slot? {
        val selected = currentlySelectedSlot ?: return null
        val finder = slotFinder ?: return null
        return finder.findSlot(selected)
    }

    /**
     * Converts the raw picker values into a Slot. The blank hour, minute and AM/PM entries are
     * read as index 1, so a blank hour counts as "1" and a blank minute as "00".
     */
    private val currentlySelectedSlot: Slot?
        get() {
            val dayPick = dayPicker ?: return null
            val hourPick = hourPicker ?: return null
            val minutePick = minutePicker ?: return null
            val amPmPick = amPmPicker ?: return null
            val dayValue = dayPick.value
            // Index 0 of the hour, minute and AM/PM pickers is the blank entry
            val hourValue = hourPick.value.coerceAtLeast(1)
            val minuteValue = minutePick.value.coerceAtLeast(1)
            val amPmValue = amPmPick.value.coerceAtLeast(1)
            // The day index is not coerced. The method yields null when Day.fromStringOrNull
            // rejects the option at that index.
            val day = Day.fromStringOrNull(dayOptions[dayValue]) ?: return null
            val hour = hourOptions[hourValue].toInt()
            val minute = minuteOptions[minuteValue].toInt()
            val time = if (has24HoursFormat) {
                TimeOfDay(hour, minute)
            } else {
                val amPm = AmPm.fromString(amPmOptions[amPmValue])
                TimeOfDayFactory.fromTwelveHourClock(hour, minute, amPm) ?: return null
            }
            return SlotFactory.create(day, time)
        }

    /**
     * Returns the position in amPmOptions: 0 is the single entry in 24-hour mode, 1 is "AM" and 2
     * is the other value.
     */
    private fun amPmIndexOf(amPm: String): Int {
        return if (has24HoursFormat)
            0
        else if (amPm == "AM")
            1
        else
            2
    }

    /**
     * Moves the time into the controller's zone when the ID parses; an unparseable ID is ignored
     * and the zone is left as is. It then adds timeInterval seconds, so with 3600 a time of 14:20
     * becomes 15:20.
     */
    private fun adjustForTimeZone(time: DateTime): DateTime {
        var calendar = time
        var tz: DateTimeZone? = null
        val controllerTimeZone = controller?.timeZone
        if (controllerTimeZone != null) {
            try {
                tz = DateTimeZone.forID(controllerTimeZone)
            } catch (e: Exception) {
            }
            if (tz != null) {
                calendar = calendar.withZone(tz)
            }
        }
        return calendar.plusSeconds(timeInterval.toInt())
    }

    /**
     * Compares options as integers, so blank entries never match and "00" matches 0. In 24-hour
     * mode hour 0 therefore maps to the last index, 24. It returns -1 when nothing matches.
     */
    private fun indexOfInt(options: Array<String>, value: Int): Int {
        for ((index, option) in options.withIndex()) {
            val intOpt = option.toIntOrNull()
            if (intOpt != null && intOpt == value)
                return index
        }
        return -1
    }

    /**
     * Returns the first exact match, or -1.
     */
    private fun indexOfString(options: Array<String>, value: String): Int {
        for ((index, option) in options.withIndex()) {
            if (option == value) {
                return index
            }
        }
        return -1
    }

    private fun toDisplayHour(hour: Int): Int {
        return if (!has24HoursFormat) to12Hour(hour) else hour
    }

    /**
     * In 24-hour mode it returns " ", the only entry in amPmOptions, so lookups still succeed.
     */
    private fun amPmString(hour: Int): String {
        return if (has24HoursFormat)
            " "
        else if (hour >= 12)
            "PM"
        else
            "AM"
    }

    /**
     * Hour 0 gives 12, 12 gives 12 and 13 gives 1.
     */
    private fun to12Hour(hour: Int): Int {
        val mod12 = hour % 12
        return if (mod12 == 0) 12 else mod12
    }

    /**
     * A time before minHour jumps to minHour:00; for example, 5:40 with minHour 7 becomes 7:00.
     * The maximum hour is not checked here; stop() handles it.
     */
    private fun clampToMinHour(hour: Int, minute: Int): IntArray {
        return if (hour < minHour)
            intArrayOf(minHour, 0)
        else intArrayOf(hour, minute)
    }

    /**
     * Returns 1 for both minute arrays.
     */
    private fun indexOfZeroMinute(): Int {
        return indexOfString(minuteOptions, "00")
    }

    /**
     * Each index is taken from its picker when one exists, otherwise from the stored field. The
     * initial call in readTdFieldOptions needs initOptions to have run first, because first()
     * throws on an empty array.
     */
    private fun updateDisplayText() {
        dayIndex = dayPicker?.value ?: dayIndex
        val dayString = if (dayIndex < 0 || dayIndex > dayOptions.lastIndex) dayOptions.first() else dayOptions[dayIndex]
        hourIndex = hourPicker?.value ?: hourIndex
        val hourString = if (hourIndex < 0 || hourIndex > hourOptions.lastIndex) hourOptions.first() else hourOptions[hourIndex]
        minuteIndex = minutePicker?.value ?: minuteIndex
        val minutesString = if (minuteIndex < 0 || minuteIndex > minuteOptions.lastIndex) minuteOptions.first() else minuteOptions[minuteIndex]
        amPmIndex = amPmPicker?.value ?: amPmIndex
        val amPmString = if (amPmIndex < 0 || amPmIndex > amPmOptions.lastIndex) amPmOptions.first() else amPmOptions[amPmIndex]

        // Day index 0 is "ASAP" only when the option is enabled.
        if (nextAvailableOption && dayString == dayOptions[0]) {
            text = "As soon as possible"
            datePickerTextView?.setText(Strings.translate("As soon as possible"))
        } else {
            // Setting text stores the untranslated string and fires the listener; the next line
            // then replaces the label with translated parts. In 24-hour mode the AM/PM part is a
            // single space.
            text = "$dayString, $hourString:$minutesString $amPmString"
            datePickerTextView?.setText("${Strings.translate(dayString)}, $hourString:$minutesString ${Strings.translate(amPmString)}")
        }
    }

    /**
     * Index offset that the "ASAP" entry adds to every real day.
     */
    private val nextAvailableIndex: Int
        get() = if (nextAvailableOption) 1 else 0

    /**
     * Action data, when present, supplies every bound and the instruction text. Otherwise 7 to 21
     * with a one-hour delay is used, and the instruction text gets an ASAP prefix when that option
     * is enabled.
     */
    private fun readTdFieldOptions() {
        nextAvailableOption = tdField.params?.contains("TDFieldOptionNextAvailable") == true
        has24HoursFormat = tdField.params?.contains("TDFieldOption24HoursFormat") == true
        tdField.action?.data?.also {
            minHour = it.optInt("minHour")
            maxHour = it.optInt("maxHour")
            timeInterval = it.optInt("schedule_delay").toFloat()
            instructionText = it.optString("instruction_text")
        } ?: run {
            minHour = 7
            maxHour = 21
            timeInterval = 3600.0f
            val asapText = if (nextAvailableOption) Strings.translate("ASAP visits are 24/7.") + " " else ""
            instructionText = asapText +
                    Strings.translate("Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.")
        }
        // The slot step in minutes matches the minute options: 20 in 24-hour mode and 15 in
        // 12-hour mode.
        val interval = if (has24HoursFormat) 20 else 15
        slotFinder = SlotFinder(minHour, maxHour, controller?.timeZone, interval, timeInterval)
        AppLog.info(this, "FormDatePicker, minHour: $minHour, maxHour: $maxHour, timeInterval: $timeInterval")
        // An empty field text leaves selectedText null, so stop() will compute a default time.
        if (tdField.text.isNotEmpty()) {
            selectedText = tdField.text
        }
        val textView = FormTextLabelTextView(context)
        textView.gravity = Gravity.CENTER_VERTICAL
        val textViewLocked = tdField.params?.contains("TDFieldOptionLocked") == true
        val viewOnly = tdField.params?.contains("TDFieldOptionViewOnly") == true
        // The label is disabled when the field is locked or view-only.
        textView.isEnabled = !(textViewLocked || viewOnly)
        initOptions()
        updateDisplayText()
        textView.setPadding(DensityUtils.dpToPx(12), 0, 0, 0)
        textView.setOnClickListener(fieldClickListener)
        textView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        addView(textView)
        setLabelFor(textView.id)
        this.datePickerTextView = textView
    }

    private fun initOptions() {
        initDayOptions()
        initHourAndMinuteOptions()
    }

    /**
     * "ASAP" goes first, so day options and labels stay index-aligned.
     */
    private fun initDayOptions() {
        var vals = Day.values().map { it.string }.toTypedArray()
        if (nextAvailableOption) vals = arrayOf("ASAP", *vals)
        dayOptions = vals
        dayLabels = vals.map { Strings.translate(it) }.toTypedArray()
    }

    /**
     * In 24-hour mode the hours run 1 to 23 and then "00", so midnight is the last index.
     * minutesInHour is the last minute value in each mode.
     */
    private fun initHourAndMinuteOptions() {
        if (has24HoursFormat) {
            hourOptions = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
                    "16", "17", "18", "19", "20", "21", "22", "23", "00")
            minuteOptions = arrayOf(" ", "00", "20", "40")
            amPmOptions = arrayOf(" ")
            amPmLabels = arrayOf(" ")
            hoursInDay = 24
            minutesInHour = 40
        } else {
            hourOptions = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")
            minuteOptions = arrayOf(" ", "00", "15", "30", "45")
            amPmOptions = arrayOf(" ", *AmPm.values().map { it.string }.toTypedArray())
            amPmLabels = amPmOptions.map { Strings.translate(it) }.toTypedArray()
            hoursInDay = 12
            minutesInHour = 45
        }
    }

    /**
     * Builds a new dialog and new pickers on every call, seeded from the stored indices. Focus is
     * announced on the title 500 ms after showing, and the controller is notified 500 ms after
     * dismissal.
     */
    fun showDatePickerDialog() {
        val handler = Handler(Looper.getMainLooper())
        val dialog = Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        dialog.setContentView(R.layout.date_picker_dialog)
        dialog.setOnShowListener { _ ->
            handler.postDelayed({
                val titleView = dialog.findViewById<View>(R.id.datepicker_title)
                titleView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }, 500)
        }
        dialog.setOnDismissListener { _ ->
            handler.postDelayed({
                controller!!.onPickerDismissed()
            }, 500)
        }
        dialog.show()
        // The lookups run after show(). The title receives the instruction text only if the done
        // button was found.
        doneButton = dialog.findViewById(R.id.datepicker_done)
        doneButton?.let { button ->
            button.setOnClickListener { dialog.dismiss() }
            titleView = dialog.findViewById(R.id.datepicker_title)
            titleView?.text = instructionText
        }
        // 0xFFE5E5E5
        val iconUnicodeColor = -0x1a1a1b
        // Every picker reports changes through dateWasSelected.
        dayPicker = DatePickerSetup.setupDayPicker(
                dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_day)!!, dayOptions, dayLabels, dayIndex, iconUnicodeColor, ::dateWasSelected
        )
        hourPicker = DatePickerSetup.setupHourPicker(
                dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_hour)!!, hourOptions, hourIndex, iconUnicodeColor, ::dateWasSelected
        )
        minutePicker = DatePickerSetup.setupMinutePicker(
                dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_minute)!!, minuteOptions, minuteIndex, iconUnicodeColor, ::dateWasSelected
        )
        amPmPicker = DatePickerSetup.setupAmPmPicker(
                dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_amPm)!!, amPmOptions, amPmLabels, amPmIndex, iconUnicodeColor, ::dateWasSelected
        )
    }

    /**
     * Writes position rather than value, and only when the value differs.
     */
    private fun setPickerValue(picker: ObservableNumberPicker, newValue: Int) {
        if (picker.value != newValue) {
            picker.position = newValue
        }
    }

    /**
     * Reapplies fonts to whichever dialog views have been created.
     */
    override fun start() {
        doneButton?.let { FontUtils.setFont(it, AppFonts.mediumFont()) }
        titleView?.let { FontUtils.setFont(it, AppFonts.lightFont()) }
        dayPicker?.refreshFont()
        hourPicker?.refreshFont()
        minutePicker?.refreshFont()
        amPmPicker?.refreshFont()
    }

    /**
     * Has two modes: with no stored value it derives a default from the current time; otherwise it
     * parses the stored value into indices.
     */
    override fun stop() {
        val text = selectedText
        val hasText = text != null && text.isNotBlank()
        if (!hasText) {
            // In ASAP mode no default is computed; the existing indices (initially -1, giving the
            // first day) are displayed.
            if (nextAvailableOption) {
                updateDisplayText()
                return
            }
            // Trace in 12-hour mode with bounds 7 to 21 and a 3600-second delay: 14:20 becomes
            // 15:20, giving display hour 3, minute index ceil(20/15)+1 = 3 ("30") and PM, so the
            // label reads 3:30 PM.
            val now = adjustForTimeZone(DateTime(System.currentTimeMillis()))
            val nextHour = now.hourOfDay
            val nextMinute = now.minuteOfHour
            val (hour, clampedMinute) = clampToMinHour(nextHour, nextMinute)
            var initialMinute = clampedMinute
            val amPm = amPmString(hour)
            val displayHour = toDisplayHour(hour)
            var displayHourIndex = indexOfInt(hourOptions, displayHour)
            // Minute index => to the next minute slot, after the blank entry at index 0
            var minuteIndex = ceil(initialMinute / (if (has24HoursFormat) 20.0f else 15.0f)).toInt() + 1
            var amPmIndex = amPmIndexOf(amPm)
            // Check max hour
            val maxAmPm = amPmString(maxHour)
            val maxDisplayHour = toDisplayHour(maxHour)
            val maxDisplayHourIndex = indexOfInt(hourOptions, maxDisplayHour)
            // Rolls to tomorrow at minHour:00 when the time is in the same half of day as maxHour,
            // is not the 12 or 24 display hour, and is at maxHour with non-zero minutes or past
            // it. Example: 21:10 in 12-hour mode becomes tomorrow, 7:00 AM.
            if ((amPmIndexOf(maxAmPm) == amPmIndex) &&
                    (displayHour != hoursInDay) &&
                    ((displayHourIndex == maxDisplayHourIndex && (initialMinute != 0)) || (maxDisplayHourIndex < displayHourIndex))) {
                val minHourAmPm = amPmString(minHour)
                val minHourDisplay = toDisplayHour(minHour)
                dayIndex = indexOfString(dayOptions, "Tomorrow")
                displayHourIndex = indexOfInt(hourOptions, minHourDisplay)
                amPmIndex = amPmIndexOf(minHourAmPm)
                // initialMinute becomes 1, which is below minutesInHour, so the rollover block
                // below is skipped.
                initialMinute = indexOfZeroMinute()
                minuteIndex = indexOfZeroMinute()
            }
            // Handles minutes from the last minute value upward, whose computed index would fall
            // past the end of the array. Example: 3:50 PM moves to hour index 4, minute "00",
            // giving 4:00 PM.
            if (initialMinute >= minutesInHour) {
                displayHourIndex++
                if (displayHourIndex == hourOptions.size) {
                    displayHourIndex = indexOfInt(hourOptions, 1)
                }
                // Crossing from the last hour of the half-day flips AM to PM. Crossing from PM
                // moves the selection to tomorrow and sets the AM/PM index to AM.
                if (displayHour == hoursInDay - 1) {
                    // In 24-hour mode amPm is " ", so 23:50 goes to "00" tomorrow with AM/PM index
                    // 0. In 12-hour mode 11:50 PM goes to 12:00 AM tomorrow.
                    if (amPm != "AM") {
                        dayIndex = indexOfString(dayOptions, "Tomorrow")
                        amPmIndex = amPmIndexOf("AM")
                    } else {
                        amPmIndex = amPmIndexOf("PM")
                    }
                }
                minuteIndex = indexOfZeroMinute()
            }
            // The local minuteIndex and amPmIndex shadow the fields, which is why this is used
            // here.
            hourIndex = displayHourIndex
            this.minuteIndex = minuteIndex
            this.amPmIndex = amPmIndex
            updateDisplayText()
            return
        }
        // A stored "As soon as possible" skips parsing and keeps the current indices.
        if (selectedText != "As soon as possible") {
            try {
                val selectedTime = AppUtils.parseWhenWithTimezone(text!!, controller!!.timeZone)
                val timeZone = controller!!.timeZone
                val selectedTimeTimeZone = selectedTime.withZone(try {
                    DateTimeZone.forID(timeZone)
                } catch (e: Exception) {
                    DateTimeZone.getDefault()
                })
                val now = DateTime(System.currentTimeMillis())
                // The day difference from now, plus the ASAP offset, is used directly as the day
                // option index; tomorrow with ASAP enabled gives 1 + 1 = 2.
                val typedDay = selectedTimeTimeZone.dayOfYear - now.dayOfYear + nextAvailableIndex
                val zeroMinuteIndex = indexOfString(minuteOptions, "00")
                val minuteOfTypedTime = selectedTimeTimeZone.minuteOfHour
                // Minute 0 maps to "00". Minutes not among the options give -1, which is displayed
                // as the blank entry.
                val typedMinutes = if (minuteOfTypedTime != 0) indexOfInt(minuteOptions, minuteOfTypedTime) else zeroMinuteIndex
                val typedAmPmText = amPmString(selectedTimeTimeZone.hourOfDay)
                val typedHour = toDisplayHour(selectedTimeTimeZone.hourOfDay)
                val typedHourIndex = indexOfInt(hourOptions, typedHour)
                val typedAmPmIndex = indexOfString(amPmOptions, typedAmPmText)
                dayIndex = typedDay
                hourIndex = typedHourIndex
                minuteIndex = typedMinutes
                amPmIndex = typedAmPmIndex
            } catch (e: Exception) {
            }
        }
        updateDisplayText()
    }

    /**
     * Formats the current label text in the controller's zone and clock format.
     */
    override val displayText: String
        get() {
            return AppUtils.formatDisplayText(text, controller!!.timeZone, has24HoursFormat)
        }

    /**
     * The getter returns the label's current, translated text. The setter also triggers
     * itemChangedListener.
     */
    override var text: String
        get() {
        return datePickerTextView?.text?.toString() ?: ""
    }
        set(text) {
        datePickerTextView?.setText(text)
        itemChangedListener?.onItemChanged()
    }

    /**
     * Stores the new value and recomputes the indices and label through stop().
     */
    override fun applyFieldValue(fieldValue: String?) {
        this.selectedText = fieldValue
        stop()
    }

    override fun setContainerFocusable(currentFocus: Boolean) {
        datePickerTextView?.isFocusable = currentFocus
    }

    override fun setContainerFocusableInTouchMode(currentFocus: Boolean) {
        datePickerTextView?.isFocusableInTouchMode = currentFocus
    }

    /**
     * Also enables or disables the label along with the container.
     */
    override fun setContainerEnabled(currentFocus: Boolean) {
        super.setContainerEnabled(currentFocus)
        datePickerTextView?.isEnabled = currentFocus
    }

    /**
     * Keeps the field and the SlotFinder in sync; the new delay is used the next time stop()
     * computes a default time.
     */
    override fun setTimeInterval(timeInterval: Float) {
        this.timeInterval = timeInterval
        slotFinder?.setInterval(timeInterval)
    }
}
