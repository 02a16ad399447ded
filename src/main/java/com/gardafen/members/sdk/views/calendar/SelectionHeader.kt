/*
 * Lays out a horizontal row of equal-width slots, each holding one date with an optional time, and
 * tracks which slot is active. setSelections builds the slots from placeholder strings and
 * activates the first. Clicks, selectNextItem and selectFirstInvalidItem move the selection and
 * report it through the listener. updateSelectedItem writes the chosen date and time into the
 * active slot and its label, and setErrorStatus flags slots either as duplicates or as incomplete.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import app.attachment.StateDrawable
import display.DensityUtils
import util.setErrorState
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Only the attribute-set constructor exists, so the view is created by layout inflation.
 */
class SelectionHeader: LinearLayout {
    private var onItemSelectListener: OnItemSelectListener? = null
    private val dateFormat = SimpleDateFormat("EE, MMM d", Locale.getDefault())
    private val timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    /**
     * Stays -1 until setSelections runs. Until then selectedItem and updateSelectedItem throw.
     */
    private var selectedIndex: Int = -1
    private val items: MutableList<SelectionItem> = ArrayList()

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        minimumHeight = DensityUtils.dpToPx(62)
    }

    /**
     * The label is the weekday, month and day, with the short-style time on a second line only
     * when a time is given.
     */
    private fun formatDateTime(date: Date, time: Date?): String {
        var dateFormattedText = dateFormat.format(date)
        if (time != null) {
            dateFormattedText += "\n${timeFormat.format(time)}"
        }

        return dateFormattedText
    }

    /**
     * Returns early if the item is already selected. Otherwise the new slot becomes unfocusable
     * and selected, the previous one reverts, and the listener receives the slot with its
     * calendar, which is null for an empty slot.
     */
    private fun selectItem(item: SelectionItem) {
        if (selectedIndex != -1 && items.size > selectedIndex && item == items[selectedIndex]) {
            return //already selected
        }
        //select provided
        item.setFocusable(false)
        item.setSelected(true)
        //un-select previous item
        if(selectedIndex >= 0){
            val previousItem = items[selectedIndex]
            previousItem.setFocusable(true)
            previousItem.setSelected(false)
        }
        selectedIndex = items.indexOf(item)
        val datePicked = selectedIndex
        onItemSelectListener?.onItemSelected(item, items[datePicked].calendar)
    }

    private fun getFirstInvalidItem(): SelectionItem? {
        return items.firstOrNull { !it.isComplete }
    }

    private fun setItemsErrorStatus(perform: (item: SelectionItem) -> Boolean) {
        items.forEach { item ->
            item.setErrorState(perform(item))
        }
    }

    /**
     * True only when every slot has both a calendar and a time; also true when there are no slots.
     */
    fun hasNoCompleteItems(): Boolean {
        return items.all { it.calendar != null && it.isTimeSelected }
    }

    /**
     * True when no slot's calendar equals date. Calendar equality compares the instant and also
     * settings such as the time zone.
     */
    fun containsDate(date: Calendar) = items.none { it.calendar == date }

    fun selectFirstInvalidItem(){
        getFirstInvalidItem()?.let { firstInvalidItem ->
            selectItem(firstInvalidItem)
        }
    }

    /**
     * Moves only one slot forward, and only when that slot has no date yet. Example: with three
     * slots and slot 0 active, slot 1 is selected only if empty; on the last slot nothing happens.
     */
    fun selectNextItem() {
        if (selectedIndex < items.size - 1) {
            if (items[selectedIndex + 1].calendar == null) {
                selectItem(items[selectedIndex + 1])
            }
        }
    }

    /**
     * One entry per slot in display order, with null for slots not yet filled.
     */
    val calendars get() = items.map { it.calendar }

    val lastInvalidItem get() = items.lastOrNull { !it.isComplete }

    /**
     * The passed dateCalendar is changed in place and stored by reference. Without a time, its own
     * hour and minute stay as given and the slot counts as incomplete.
     */
    fun updateSelectedItem(dateCalendar: Calendar, timeCalendar: Calendar?) {
        if (selectedIndex > items.size) return
        val selectedItem = items[selectedIndex]
        if(timeCalendar != null) {
            dateCalendar[Calendar.HOUR_OF_DAY] = timeCalendar[Calendar.HOUR_OF_DAY]
            dateCalendar[Calendar.MINUTE] = timeCalendar[Calendar.MINUTE]
            selectedItem.isTimeSelected = true
        } else {
            selectedItem.isTimeSelected = false
        }

        selectedItem.calendar = dateCalendar
        selectedItem.text = formatDateTime(dateCalendar.time, timeCalendar?.time)
    }

    /**
     * With every slot complete, only slots whose calendars are equal to another slot's are
     * flagged. Example: three complete slots, two of them equal, flags those two. Otherwise every
     * incomplete slot is flagged. Passing false clears all slots.
     */
    fun setErrorStatus(errorStatus: Boolean) {
        if (hasNoCompleteItems()) {
            // items sharing the same date are marked as errors
            val keyCount = items.groupingBy { it.calendar }.eachCount()
            val repeatedItems = keyCount.filter { it.value > 1 }

            setItemsErrorStatus { item ->
                errorStatus && repeatedItems.any { it.key == item.calendar }
            }
        } else {
            setItemsErrorStatus {
                errorStatus && !it.isComplete
            }

        }
    }

    /**
     * Each slot has zero width and weight 1, so slots share the row equally. Inner edges get 6dp
     * margins and outer edges none, leaving 12dp between neighbours. An empty array throws on
     * items[0].
     */
    fun setSelections(placeholders: Array<String>) {
        val firstItem = 0
        val lastItem = placeholders.size - 1
        placeholders.forEachIndexed { index, placeholder ->
            val item = SelectionItem(context)
            item.placeholder = placeholder
            item.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1F)
                .also {
                    it.setMargins(
                        if (index > firstItem) DensityUtils.dpToPx(6) else 0,
                        0,
                        if (index < lastItem) DensityUtils.dpToPx(6) else 0,
                        0
                    )
                }
            item.setOnClickListener {
                selectItem(item)
            }
            items.add(item)
            addView(item)
        }

        // select the first item
        selectItem(items[0])
    }

    /**
     * Affects only labels formatted after this call.
     */
    fun setTimezone(timezone: TimeZone) {
        dateFormat.timeZone = timezone
        timeFormat.timeZone = timezone
    }

    val selectionItemsSize get() = selectionItems.size
    val selectionItems get() = items
    val selectedDateIndex get() = selectedIndex
    val selectedItem get() = items[selectedIndex]

    fun interface OnItemSelectListener {
        fun onItemSelected(view: View, calendar: Calendar?)
    }

    fun setOnItemSelectListener(onSelectListener: OnItemSelectListener) {
        onItemSelectListener = onSelectListener
    }

    /**
     * The placeholder is shown only while the slot has no text, so it never overwrites a formatted
     * date.
     */
    class SelectionItem(context: Context) : StateTextView(context) {
        var placeholder: String? = null
            set(value) {
                field = value
                if (text.isNullOrEmpty()) {
                    text = value
                }
            }

        /**
         * Moves the colour from the current one toward the state's colour by fraction; for
         * example, 0.5 lands halfway. In the error state only a selected slot turns red.
         */
        override fun updateTextColorToState(viewState: StateDrawable.ViewState, fraction: Float) {
            val oldColor = currentTextColor
            val newColor = when (viewState) {
                StateDrawable.ViewState.SELECTED, StateDrawable.ViewState.PRESSED -> {
                    -16752388
                }

                StateDrawable.ViewState.ERROR -> {
                    if (isSelected) -3591910 else -11118761 // red : gray
                }

                else -> {
                    -11118761 //gray
                }
            }
            if (oldColor != newColor) {
                setTextColor(ColorUtils.blendARGB(oldColor, newColor, fraction))
            }
        }

        var calendar: Calendar? = null

        /**
         * A slot is complete only when it has both a date and a time, the same test used to find
         * invalid slots.
         */
        val isComplete get() = calendar != null && isTimeSelected

        var isTimeSelected = false
    }
}
