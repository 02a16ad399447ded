/*
 * A date or time field container: it wraps a lockable text input and places a left icon beside it.
 * A status container beside the input holds a calendar icon, a spinner and a lock icon. Touching
 * the calendar icon or clicking an unlocked container sets status to FOCUSED. onFocusedStatus
 * recolors the host title, clears its error and notifies the activity. Losing focus returns status
 * to DEFAULT and may start async validation. While loading, the spinner takes the calendar icon's
 * place.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.input.LockableTextInput
import app.form.support.FieldIconFactory
import app.form.support.checkField
import app.screen.BaseScreen

@SuppressLint("ViewConstructor")
class DatePickerField(mainAct: MainActivity2, formFieldView: FormFieldView, screen: BaseScreen?, tdField: FormField) : BaseTextFieldContainer(tdField, mainAct, screen), LoadingFieldContainer {

    private val host: FormFieldView = formFieldView
    override val statusContainer: ViewGroup = FieldIconFactory.createContainerLayout(context, resources)
    override val spinner: ProgressSpinner = FieldIconFactory.createProgressSpinner(context)
    override val textInputView: LockableTextInput = createTextInputView()
    private val calendarIcon: ImageView = createCalendarIcon()
    override val leftIcon: ImageView? = FieldIconFactory.createLinearIcon(context)
    override val closeButton: View? = null

    override var editTextActionListener: TextFieldContainer.EditTextActionListener? = null
    override var itemChangedListener: DropdownField.ItemChangedListener? = null

    init {
        this.addView(textInputView)
        this.addView(leftIcon)
        this.statusContainer.addView(this.calendarIcon)
        this.statusContainer.addView(spinner)
        this.statusContainer.addView(lockedIcon)
        setUpStatusContainer(this.statusContainer)
        this.addView(this.statusContainer)
        setUpLayout()
        refreshStatus()
        checkField(this, tdField)
    }

    private fun createTextInputView(): LockableTextInput {
        val isLocked = tdField?.params?.contains("TDFieldOptionLocked") == true
        val textInput = LockableTextInput(mainAct, controller, host, isLocked, tdField)
        if (host.titleView != null) {
            host.titleView!!.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        if (!isLocked) {
            setUpTextInputListeners(textInput)
            // Losing focus resets status to DEFAULT. For fields with TDFieldOptionAsyncValidation,
            // it also starts validateAsync.
            textInput.onDeactivatedListener = TextFieldContainer.OnDeactivatedListener {
                // loosing focus
                status = FieldStatus.DEFAULT
                if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    validateAsync()
                }
            }
            // Only unlocked fields get this click listener, so clicking a locked field leaves its
            // status unchanged.
            setOnClickListener { handleClick(it) }
        }
        return textInput
    }

    private fun createCalendarIcon(): ImageView {
        return FieldIconFactory.createFilledIcon(context).apply {
            // handleTouch sets status and then returns false, so the touch is not consumed and
            // reaches the icon's other handling.
            setOnTouchListener { view, event -> handleTouch(view, event) }
        }
    }

    private fun hideCalendarIcon() {
        calendarIcon.visibility = View.GONE
    }

    private fun showCalendarIcon() {
        calendarIcon.visibility = View.VISIBLE
    }

    fun showIfTimePicker() {
        // This shows the calendar icon only for time-picker fields; for any other field it does
        // nothing and never hides the icon.
        if (tdField?.params?.contains("TDFieldOptionTimePicker") == true) {
            calendarIcon.visibility = View.VISIBLE
        }
    }

    private fun handleTouch(view: View, motionEvent: MotionEvent): Boolean {
        status = FieldStatus.FOCUSED
        return false
    }

    private fun handleClick(view: View) {
        status = FieldStatus.FOCUSED
    }

    override fun setContainerEnabled(isEnabled: Boolean) {
        super.setContainerEnabled(isEnabled)
        textInputView.isEnabled = isEnabled
    }

    override fun setContainerFocusable(isFocusable: Boolean) {
        textInputView.setFocusable(isFocusable)
    }

    override fun setContainerFocusableInTouchMode(isFocusableInTouchMode: Boolean) {
        textInputView.setFocusableInTouchMode(isFocusableInTouchMode)
    }

    override fun applyFieldValue(text: String?) {
        // Null keeps the current text; any other value goes through the text setter and
        // onTextUpdated.
        text?.let { this.text = it }
    }

    override fun setLoading(isLoading: Boolean) {
        spinner.visibility = if (isLoading) View.VISIBLE else View.GONE
        spinner.setAnimating(isLoading)
        // The calendar icon comes back whenever loading ends, whatever its visibility was before
        // loading began.
        if (isLoading) hideCalendarIcon() else showCalendarIcon()
    }

    override fun onFocusedStatus() {
        host.titleView?.setTextColor(0xFF565757.toInt())
        host.animateLayoutChange()
        host.clearErrorMessage()
        val isDatePicker = tdField?.params?.contains("TDFieldOptionCalendarPicker") == true
        val isTimePicker = tdField?.params?.contains("TDFieldOptionTimePicker") == true
        // Picker fields skip setting isTextEntryFocused; plain text fields set it to true before
        // onFieldFocused is called.
        if (isDatePicker || isTimePicker) {
            showIfTimePicker()
            editTextActionListener?.onAction()
            mainAct.onFieldFocused()
            return
        }
        editTextActionListener?.onAction()
        mainAct.isTextEntryFocused = true
        mainAct.onFieldFocused()
    }

    override var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(listener) {
            textInputView.onDeactivatedListener = listener
            // Assigning a deactivation handler also notifies itemChangedListener, and it replaces
            // the handler installed in createTextInputView.
            itemChangedListener?.onItemChanged()
        }
    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            // No listeners are called directly here; onTextUpdated handles what follows the write.
            textInputView.setText(value)
            onTextUpdated()
        }
}
