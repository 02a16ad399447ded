/*
 * Builds a text form field whose row holds a left icon, the edit text, an optional character
 * counter, and a status area. The status area has an optional clear or password toggle, a progress
 * spinner and a lock icon. Params options switch features on: the toggle options create the close
 * button, the counter option adds a counter, the search option strips a location suffix when
 * reading, and the lock option skips listener setup. Text set in code goes through the text
 * setter, which bypasses textWatcher, updates the counter and notifies listeners. onFocusedStatus
 * and onDefaultStatus show or hide the close button.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.attachment.FieldLabels
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CharacterCounterView
import com.gardafen.members.sdk.views.FormEditText
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.input.LockableTextInput
import app.screen.BaseScreen
import app.form.support.FieldIconFactory
import app.form.support.checkField
import app.util.Strings

/**
 * Text input field with an optional clear/password button, a loading spinner
 * and an optional character counter.
 */
class SpinnerTextField(
    mainAct: MainActivity2,
    private val host: FormFieldView,
    controller: BaseScreen?,
    tdField: FormField
) : BaseTextFieldContainer(tdField, mainAct, controller), TextFieldContract {

    override var editTextActionListener: TextFieldContainer.EditTextActionListener? = null
    override var itemChangedListener: DropdownField.ItemChangedListener? = null

    override val statusContainer: ViewGroup = FieldIconFactory.createContainerLayout(mainAct, resources)
    override val spinner: ProgressSpinner = FieldIconFactory.createProgressSpinner(context)
    /**
     * Null unless one of the three options is set. Every later use goes through ?., so a field
     * without these options simply has no button.
     */
    override val closeButton: ImageView? =
        if ((tdField.params?.contains("TDFieldOptionIconClearInput") == true) ||
            (tdField.params?.contains("TDFieldOptionShowHidePassword") == true) ||
            (tdField.params?.contains("TDFieldOptionShowPasswordButton") == true))
            createPasswordToggle() else null

    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)
    /**
     * Null means no limit: no LengthFilter is installed and the counter receives null as its
     * maximum.
     */
    private val maxLength = FieldLabels.maxLength(tdField)
    /**
     * Declared after maxLength so the length filter can be applied while the view is built.
     */
    override val textInputView: FormEditText = createTextInputView(maxLength)
    private val characterCounter =
        if (tdField.params?.contains("TDFieldOptionShowCharacterCounter") == true)
            CharacterCounterView(mainAct, FieldLabels.counterLabel(tdField), maxLength)
        else null


    override var text: String
        get() {
           // With the search option, every case-sensitive occurrence of a space plus the localized
           // current_location string is removed. Other fields return the raw text, which is empty
           // when null.
           val res = textInputView.text?.toString().orEmpty()
           return if ((tdField?.params?.contains("TDFieldOptionSearch") == true) &&
               res.isNotEmpty()) res.replace(
               " ${Strings.localizedString("current_location")}",
               "",
               false
           ) else res
        }
        set(value) {
            // Only textWatcher is detached while the text is replaced; the counter watcher added
            // in createTextInputView still sees the change.
            setEditTextWithoutTextWatcher(value)
            updateCharacterCounter(value)
            // Emptying the text hides the close button. Non-empty text does not show it here;
            // onFocusedStatus does that.
            if (value.isEmpty()) closeButton?.visibility = View.GONE
            itemChangedListener?.onItemChanged()
            notifyTextChanged()
        }

    init {
        with (this) {
            addView(leftIcon)
            addView(textInputView)
            characterCounter?.let { addView(it) }
            closeButton?.apply { statusContainer.addView(this) }
            statusContainer.addView(spinner)
            statusContainer.addView(lockedIcon)
            setUpStatusContainer(statusContainer)
            addView(statusContainer)
            applyLayout()
            applyInitialState()
            checkField(this, tdField)
            // Runs after all property initializers above. The field's initial text goes through
            // the setter last, so a null or blank value leaves the input empty and fires no
            // listeners.
            tdField.text?.let {
                if (!it.isBlank()) this.text = it
            }
        }
    }

    private fun createTextInputView(maxLength: Int?): LockableTextInput {
        val isLocked = tdField?.params?.contains("TDFieldOptionLocked") == true
        return LockableTextInput(mainAct, controller, host, isLocked, tdField).apply {
            // Keep the title and this container out of accessibility focus
            host.titleView?.apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            // Qualified because, inside apply, the unqualified receiver is the edit text.
            this@SpinnerTextField.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            if (!isLocked) {
                setUpTextInputListeners(this)
                onDeactivatedListener = TextFieldContainer.OnDeactivatedListener {
                    this@SpinnerTextField.status = FieldContainer.FieldStatus.DEFAULT
                    if (this@SpinnerTextField.tdField?.params?.contains("TDFieldOptionAsyncValidation") == true)  validateAsync()
                }
                addTextChangedListener(textWatcher)
            }

            // The counter watcher is added whether or not the field is locked, and it recounts
            // after every edit.
            if (this@SpinnerTextField.tdField?.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
                addTextChangedListener(object : TextWatcher{
                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {}
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}
                    override fun afterTextChanged(s: Editable?) {
                        s?.toString()?.let { updateCharacterCounter(it) }
                    }
                })
            }
            // Replaces any filters already on the view with a single LengthFilter; with maxLength
            // 10, an eleventh typed character is rejected.
            maxLength?.apply { filters = arrayOf<InputFilter>(InputFilter.LengthFilter(this)) }
        }
    }

    private fun updateCharacterCounter(value: String) {
        characterCounter?.let { it.updateCounter(value.length) }
    }

    /**
     * Sets the text without notifying [textWatcher].
     */
    private fun setEditTextWithoutTextWatcher(value: String) {
        textInputView.removeTextChangedListener(textWatcher)
        textInputView.setText(value)
        // Places the cursor after the new text.
        textInputView.setSelection(textInputView.text!!.length)
        textInputView.addTextChangedListener(textWatcher)
    }

    override fun onDefaultStatus() {
        closeButton?.visibility = View.GONE
    }

    override fun setLoading(isLoading: Boolean) {
        spinner.run {
            // Visibility and spinning are switched together, so a hidden spinner never keeps
            // animating.
            visibility = if (isLoading) View.VISIBLE else View.GONE
            isSpinning = isLoading
        }
    }

    override fun onFocusedStatus() {
        textInputView.run {
            requestFocus()
            // Uses the length from the text getter, which for search fields can be shorter than
            // the raw edit text.
            setSelection(this@SpinnerTextField.text.length)
            isCursorVisible = true
            // The close button appears only for non-empty text on fields without async validation.
            if (this@SpinnerTextField.text.isNotEmpty() &&
                this@SpinnerTextField.tdField?.params?.contains("TDFieldOptionAsyncValidation") != true) {
                closeButton?.visibility = View.VISIBLE
            }
        }
        editTextActionListener?.onAction()
        // Unlike the calendar field, focusing here always requests the soft keyboard.
        mainAct.showKeyboardRequested = true
        mainAct.updateKeyboard()
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.run { isEnabled = enabled }
    }

    override fun applyFieldValue(value: String?) {
        value?.also { text = it }
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.run { isFocusable = focusable }
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        textInputView.run { isFocusableInTouchMode = focusableInTouchMode }
    }

    /**
     * Delegates to the edit text, so assigning it replaces the listener from createTextInputView
     * that resets the status and starts async validation.
     */
    override var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }
}
