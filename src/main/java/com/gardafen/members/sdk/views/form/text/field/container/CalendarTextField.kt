/*
 * Shows a form field's date as text in a row holding a left icon, the edit text, and a status area
 * with a calendar icon and a lock icon. Options in the field's params set the behaviour. A locked
 * field gets no listeners. The calendar or time picker options stop focusing from asking for the
 * keyboard, and the calendar option reveals the icon. Touching the icon or clicking the container
 * sets status FOCUSED. Deactivating the edit text sets DEFAULT and, with the async validation
 * option, calls validateAsync.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormEditText
import com.gardafen.members.sdk.views.FormFieldView
import app.input.LockableTextInput
import org.joda.time.format.DateTimeFormat
import app.screen.BaseScreen
import app.form.support.FieldIconFactory
import app.form.support.checkField
import java.util.Date

class CalendarTextField(
    mainAct: MainActivity2,
    private val host: FormFieldView,
    controller: BaseScreen?,
    tdField: FormField
) : BaseTextFieldContainer(tdField, mainAct, controller), DateFieldContainer {

    /**
     * The picked date; displayText is built from this value, not from the edit text's contents.
     */
    override var selectedDate: Date? = null

    /**
     * Property initializers run in declaration order before the init block, so every view here
     * exists by the time init adds it.
     */
    override val statusContainer: ViewGroup = FieldIconFactory.createContainerLayout(mainAct, resources)
    override val textInputView: FormEditText = createTextInputView()
    private val calendarIcon = createCalendarIcon()
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)

    /**
     * This field has no close button, so base code that checks it finds null.
     */
    override val closeButton: View? = null

    override var editTextActionListener: TextFieldContainer.EditTextActionListener? = null
    override var itemChangedListener: DropdownField.ItemChangedListener? = null
    /**
     * Kept apart from the edit text's own onDeactivatedListener set in createTextInputView, so
     * assigning this one does not replace that listener.
     */
    override var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener? = null

    init {
        // The status container gets its icons before setUpStatusContainer and before it is added.
        // Layout, initial state and checkField run only once all children are in place.
        addView(textInputView)
        addView(leftIcon)
        statusContainer.addView(calendarIcon)
        statusContainer.addView(lockedIcon)
        setUpStatusContainer(statusContainer)
        addView(statusContainer)
        applyLayout()
        applyInitialState()
        checkField(this, tdField)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createCalendarIcon(): ImageView {
        return FieldIconFactory.createFullSizeIcon(context).apply {
            // Returning false leaves the touch unconsumed, so the icon's normal touch handling
            // still runs after the switch to FOCUSED.
            setOnTouchListener { _, _ ->
                status =
                    FieldContainer.FieldStatus.FOCUSED
                false
            }
            // Registers the icon's id as the view this container labels, for accessibility
            // services.
            this@CalendarTextField.setLabelFor(id)
        }
    }

    private fun createTextInputView(): LockableTextInput {
        // A locked field is built with the lock flag and skips all listener setup below, so input
        // events here never change its status.
        val isLocked = tdField?.params?.contains("TDFieldOptionLocked") == true
        return LockableTextInput(mainAct, controller, host, isLocked, tdField)
            .also { editText ->
                // Keep the title and this container out of accessibility focus
                host.titleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Inside also, the unqualified property belongs to this container, not to the edit
                // text.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

                if (!isLocked) {
                    setUpTextInputListeners(editText)
                    editText.onDeactivatedListener = TextFieldContainer.OnDeactivatedListener {
                        status = FieldContainer.FieldStatus.DEFAULT
                        // Async validation runs only after the status drops to DEFAULT, and only
                        // when the field carries that option.
                        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true)  validateAsync()
                    }
                    // Clicking the container itself, not only the edit text, moves the field to
                    // FOCUSED.
                    setOnClickListener { status = FieldContainer.FieldStatus.FOCUSED }
                }
            }
    }

    /**
     * This only ever sets VISIBLE. It is called from the disabled and focused handlers when the
     * calendar picker option is present.
     */
    private fun updateCalendarVisibility() {
        if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true) {
            calendarIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Null when no date is picked. Otherwise it gives the short weekday name, a space, then Joda's
     * medium date style, printed with the default locale and time zone.
     */
    override val displayText: String?
        get() {
            return selectedDate?.time?.let { time ->
                DateTimeFormat.forPattern("EEE").print(time) + " " + DateTimeFormat.mediumDate()
                    .print(time)
            }
        }

    override fun onDisabledStatus() {
        super.onDisabledStatus()
        updateCalendarVisibility()
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.run { isEnabled = enabled }
    }

    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            textInputView.run { setText(value) }
            // Every assignment notifies itemChangedListener, including ones from applyFieldValue
            // and ones that repeat the current text.
            itemChangedListener?.onItemChanged()
        }

    override fun onFocusedStatus() {
        host.titleView?.setTextColor(-0xa9a8a9)
        host.animateLayoutChange()
        host.clearErrorMessage()

        val calendarPicker = tdField?.params?.contains("TDFieldOptionCalendarPicker") == true
        val timePicker = tdField?.params?.contains("TDFieldOptionTimePicker") == true
        // Without either picker option the field acts as a plain text input and asks for the soft
        // keyboard.
        if (!calendarPicker && !timePicker) {
            // Return if the calendar or time dialog doesn't contain either parameter
            editTextActionListener?.onAction()
            mainAct.showKeyboardRequested = true
            mainAct.updateKeyboard()
            return
        }

        // With a picker option, showKeyboardRequested is left unchanged before updateKeyboard
        // runs.
        updateCalendarVisibility()
        editTextActionListener?.onAction()
        mainAct.updateKeyboard()
    }

    override fun onDefaultStatus() {
        // Leaving FOCUSED only drops edit text focus; the calendar icon's visibility is not
        // touched.
        textInputView.run { clearFocus() }
    }

    override fun applyFieldValue(value: String?) {
        // A null value is ignored, so the current text and listeners stay as they are.
        value?.also { text = it }
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.run { isFocusable = focusable }
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        textInputView.run { isFocusableInTouchMode = focusableInTouchMode }
    }
}
