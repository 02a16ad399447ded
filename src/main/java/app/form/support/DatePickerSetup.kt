package app.form.support

import android.view.ViewGroup
import app.attachment.AppUtils
import com.gardafen.members.sdk.views.ObservableNumberPicker

/**
 * Helper for configuring date/time picker spinners.
 */
object DatePickerSetup {

  /**
   * Set up AM/PM picker.
   *
   * @param spinner The spinner to configure
   * @param amPmChoices Array of AM/PM choice values
   * @param amPmChoicesLabels Array of AM/PM choice labels
   * @param selectedIndex Initially selected index, -1 for none
   * @param focusStyle Style value applied to the picker
   * @param dateWasSelected Callback to invoke when a value is picked
   */
  @JvmStatic
  fun setupAmPmPicker(
    spinner: ObservableNumberPicker,
    amPmChoices: Array<String>,
    amPmChoicesLabels: Array<String>,
    selectedIndex: Int,
    focusStyle: Int,
    dateWasSelected: () -> Unit
  ): ObservableNumberPicker {
    AppUtils.applyPickerStyle(spinner, focusStyle)

    spinner.minValue = 0
    // Picker range is 0..size-1, so each index lines up with a label in amPmChoicesLabels; labels
    // must have the same length as the choices.
    spinner.maxValue = amPmChoices.size - 1
    spinner.displayedValues = amPmChoicesLabels
    spinner.wrapSelectorWheel = false
    // Blocks focus on the picker's inner views so the keyboard cannot open to edit the value.
    spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

    spinner.setOnNumberPickerActionListener {
      // Listener for AM/PM changes
      dateWasSelected()
    }

    // -1 keeps the picker's current position; any other value must be inside 0..size-1.
    if (selectedIndex != -1) {
      spinner.position = selectedIndex
    }

    return spinner
  }

  /**
   * Set up day picker.
   *
   * @param spinner The spinner to configure
   * @param dayChoices Array of day choice values
   * @param dayChoicesLabels Array of day choice labels
   * @param selectedIndex Initially selected index, -1 for none
   * @param focusStyle Style value applied to the picker
   * @param dateWasSelected Callback to invoke when a value is picked
   */
  @JvmStatic
  fun setupDayPicker(
    spinner: ObservableNumberPicker,
    dayChoices: Array<String>,
    dayChoicesLabels: Array<String>,
    selectedIndex: Int,
    focusStyle: Int,
    dateWasSelected: () -> Unit
  ): ObservableNumberPicker {
    AppUtils.applyPickerStyle(spinner, focusStyle)

    spinner.minValue = 0
    // Here labels are set before maxValue, the reverse of the other pickers; dayChoicesLabels must
    // still match dayChoices in size.
    spinner.displayedValues = dayChoicesLabels
    spinner.maxValue = dayChoices.size - 1
    spinner.wrapSelectorWheel = false
    spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

    spinner.setOnNumberPickerActionListener {
      // Listener for day changes
      dateWasSelected()
    }

    // -1 means no preselection; other values must fall within the day range.
    if (selectedIndex != -1) {
      spinner.position = selectedIndex
    }

    return spinner
  }

  /**
   * Set up hour picker.
   *
   * @param spinner The spinner to configure
   * @param hourChoices Array of hour choice values
   * @param selectedIndex Initially selected index, -1 for none
   * @param focusStyle Style value applied to the picker
   * @param dateWasSelected Callback to invoke when a value is picked
   */
  @JvmStatic
  fun setupHourPicker(
    spinner: ObservableNumberPicker,
    hourChoices: Array<String>,
    selectedIndex: Int,
    focusStyle: Int,
    dateWasSelected: () -> Unit
  ): ObservableNumberPicker {
    AppUtils.applyPickerStyle(spinner, focusStyle)

    spinner.minValue = 0
    // Hour choices serve as both values and labels, so no separate label array is needed. For 12
    // hours the range is 0..11.
    spinner.maxValue = hourChoices.size - 1
    spinner.displayedValues = hourChoices
    spinner.wrapSelectorWheel = false
    spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

    spinner.setOnNumberPickerActionListener {
      // Listener for hour changes
      dateWasSelected()
    }

    if (selectedIndex != -1) {
      spinner.position = selectedIndex
    }

    return spinner
  }

  /**
   * Set up minute picker.
   *
   * @param spinner The spinner to configure
   * @param minuteChoices Array of minute choice values
   * @param selectedIndex Initially selected index, -1 for none
   * @param focusStyle Style value applied to the picker
   * @param dateWasSelected Callback to invoke when a value is picked
   */
  @JvmStatic
  fun setupMinutePicker(
    spinner: ObservableNumberPicker,
    minuteChoices: Array<String>,
    selectedIndex: Int,
    focusStyle: Int,
    dateWasSelected: () -> Unit
  ): ObservableNumberPicker {
    AppUtils.applyPickerStyle(spinner, focusStyle)

    spinner.minValue = 0
    spinner.maxValue = minuteChoices.size - 1
    // Minute strings double as labels; with 60 choices the range is 0..59.
    spinner.displayedValues = minuteChoices
    spinner.wrapSelectorWheel = false
    // Wrapping is off, so the wheel stops at the first and last entry instead of cycling.
    spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

    spinner.setOnNumberPickerActionListener {
      // Listener for minute changes
      dateWasSelected()
    }

    if (selectedIndex != -1) {
      spinner.position = selectedIndex
    }

    return spinner
  }
}
