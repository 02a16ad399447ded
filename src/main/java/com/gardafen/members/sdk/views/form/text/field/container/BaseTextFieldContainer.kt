/*
 * Base for text-input form fields that turns an EditText's touch, focus and text-change events
 * into field status, close-button visibility and async-validation resets. Subclasses supply the
 * views and the text property, and must pass their input to setUpTextInputListeners so that touch
 * and focus update status. The watcher built at construction reformats input by field option while
 * tracking is enabled, writes the result back through text, then toggles the close button and
 * resets the async-validation indicators. createPasswordToggle builds an icon that either flips
 * password visibility or clears the text, depending on the field's options.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import app.form.support.FieldIconFactory
import app.form.support.FieldTextHelper
import app.screen.BaseScreen
import app.util.Strings
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField

abstract class BaseTextFieldContainer(
    tdField: FormField,
    mainAct: MainActivity2,
    controller: BaseScreen?
) : FormFieldView(tdField, mainAct, controller), TextFieldContainer {

    /**
     * A single instance carries previousText from beforeTextChanged to onTextChanged of the same
     * edit.
     */
    protected val textWatcher: TextWatcher = createTextWatcher()

    abstract override val statusContainer: ViewGroup?
    abstract override val closeButton: View?
    abstract override val leftIcon: View?

    abstract override var itemChangedListener: DropdownField.ItemChangedListener?
    abstract override var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener?
    abstract override var text: String
    abstract override val textInputView: EditText
    abstract override var editTextActionListener: TextFieldContainer.EditTextActionListener?

    abstract override fun setContainerFocusable(enabled: Boolean)
    abstract override fun setContainerFocusableInTouchMode(enabled: Boolean)

    /**
     * For locked or view-only fields it returns false with no status change, so the input's own
     * touch handling runs. Otherwise it runs this container's onTouchEvent, and that result
     * decides whether the input still handles the touch.
     */
    private fun handleTouch(view: View?, e: MotionEvent): Boolean {
        if (tdField?.params?.contains("TDFieldOptionLocked") == true ||
            tdField?.params?.contains("TDFieldOptionViewOnly") == true
        ) {
            return false
        } else {
            val retValue = super.onTouchEvent(e)
            // Action 1 is ACTION_UP. hasFocus is true when this container or a child such as the
            // input holds focus, so lifting a finger inside a focused field marks it FOCUSED.
            if (e.action == 1 && hasFocus()) {
                status = FieldContainer.FieldStatus.FOCUSED
            }
            return retValue
        }
    }

    /**
     * Losing focus returns the field to DEFAULT and, for async-validation fields, revalidates it.
     * Gaining focus marks it FOCUSED.
     */
    private fun handleFocusChange(view: View, focusChanged: Boolean) {
        if (!focusChanged) {
            status = FieldContainer.FieldStatus.DEFAULT
            if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                revalidate()
            }
        } else {
            status = FieldContainer.FieldStatus.FOCUSED
        }
    }

    /**
     * The options are checked on each click, and showingPassword is kept per icon and starts
     * false. Fields with neither show/hide option get a clear button instead, which empties the
     * field through the text setter.
     */
    protected fun createPasswordToggle(): ImageView {
        val icon: ImageView = FieldIconFactory.createPasswordToggleIcon(context, tdField)
        var showingPassword = false

        icon.setOnClickListener {
            if (tdField?.params?.contains("TDFieldOptionShowHidePassword") == true || tdField?.params?.contains("TDFieldOptionShowPasswordButton") == true) {
                if (showingPassword) {
                    // Hide password
                    FieldTextHelper.hidePassword(textInputView, icon)
                    showingPassword = false
                } else {
                    // Show password
                    FieldTextHelper.showPassword(textInputView, icon)
                    showingPassword = true
                }
            } else {
                // Acts as a clear button
                text = ""
            }
        }

        // Makes this container the accessibility label for the status container, when one exists.
        statusContainer?.let { setLabelFor(it.id) }

        return icon
    }

    /**
     * Async-validation fields never get the close button from here.
     */
    protected fun showCloseButton()  {
        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") != true) {
            closeButton?.visibility = View.VISIBLE
        }
    }

    protected fun setUpTextInputListeners(editTextView: EditText) {
        editTextView.setOnTouchListener { view, event -> handleTouch(view, event) }

        editTextView.setOnFocusChangeListener { view, focusChanged -> handleFocusChange(view, focusChanged) }
    }

    private fun createTextWatcher(): TextWatcher = object : TextWatcher {
        private var previousText: String = ""

        // The first matching option wins, and fields with none keep their text untouched. If a
        // formatter returns null, the field reverts to the text captured just before the edit. For
        // example, if typing a digit into a phone field makes formatPhoneNumber return null, the
        // field goes back to its earlier value.
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            if (GardafenSdk.isTrackingEnabled) {
                var formattedStringValue: String?
                val textString = charSequence.toString()

                if (tdField?.params?.contains("TDFieldOptionDateOfBirth") == true) {
                    formattedStringValue = Strings.formatDateOfBirth(textString, start, count, tdField)
                    text = if (formattedStringValue != null) formattedStringValue else previousText
                } else if (tdField?.params?.contains("TDFieldOptionPhoneNumber") == true) {
                    formattedStringValue = Strings.formatPhoneNumber(textString, tdField)
                    text = if (formattedStringValue != null) formattedStringValue else previousText
                } else if (tdField?.params?.contains("TDFieldOptionZipCode") == true) {
                    formattedStringValue = Strings.formatZipCode(textString)
                    text = if (formattedStringValue != null) formattedStringValue else previousText
                } else if (tdField?.params?.contains("TDFieldOptionMonth") == true) {
                    formattedStringValue = Strings.formatMonth(textString)
                    text = if (formattedStringValue != null) formattedStringValue else previousText
                } else if (tdField?.params?.contains("TDFieldOptionYear") == true) {
                    formattedStringValue = Strings.formatYear(textString)
                    text = if (formattedStringValue != null) formattedStringValue else previousText
                } else if (tdField?.params?.contains("TDFieldOptionCreditCardExpDate") == true) {
                    formattedStringValue = Strings.formatCreditCardExpiry(textString)
                    text = if (formattedStringValue != null) formattedStringValue else previousText
                }

                // After formatting, an empty field hides the close button. A non-empty field shows
                // it unless the field uses async validation.
                if (text.isEmpty()) {
                    closeButton?.visibility = View.GONE
                } else {
                    showCloseButton()
                }

                // Validation is triggered on every change. For async fields, the done and error
                // icons are then hidden and the listener is told to reset, so an earlier result
                // never stays on screen for the edited text.
                triggerAsyncValidation()

                if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    iconDone?.visibility = View.GONE
                    iconAsyncValidationError?.visibility = View.GONE
                    asyncValidationListener?.onReset()
                }
            }
        }

        // Snapshot used as the fallback when a formatter rejects the new text.
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            previousText = charSequence.toString()
        }

        override fun afterTextChanged(editable: Editable) {}
    }
}
