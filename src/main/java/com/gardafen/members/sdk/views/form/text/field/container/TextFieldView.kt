/*
 * Builds a single-line text input field with an optional clear button, a left icon and a status
 * area. The property initializers create the views, and the init block, which runs after them,
 * adds them to this container and wires listeners. Status changes drive the visible state through
 * onFocusedStatus and onDefaultStatus. Deactivation resets the status to DEFAULT, revalidates
 * async fields and then tells onDeactivatedListener. The text property strips a localized location
 * suffix on search fields and only writes values that the drop-down items allow.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.attachment.ColorUtils
import app.form.support.FieldIconFactory
import app.form.support.checkField
import res.DimenRes
import app.screen.BaseScreen
import app.text.StringUtils
import app.util.Strings
import app.util.ViewStyler
import app.util.toStringOrEmpty
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.AutocompleteFieldView
import com.gardafen.members.sdk.views.FormFieldView
import fieldlayout.DefaultTypographyStyle

class TextFieldView(
    mainAct: MainActivity2,
    private val host: FormFieldView,
    screen: BaseScreen?,
    tdField: FormField
): BaseTextFieldContainer(tdField, mainAct, screen), TextFieldContainer {

    override var editTextActionListener: TextFieldContainer.EditTextActionListener? = null
    override var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener? = null
    override var itemChangedListener: DropdownField.ItemChangedListener? = null
    override val statusContainer: ViewGroup = FieldIconFactory.createContainerLayout(mainAct, resources)
    /**
     * The button exists only when params carry the clear-input option; otherwise it is null, so
     * each use goes through a safe call.
     */
    override val closeButton: ImageView? = if (tdField.params?.contains("TDFieldOptionIconClearInput") == true) createPasswordToggle() else null;
    override val textInputView: AutocompleteFieldView = createTextInputView()
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)

    /**
     * Children are added in this order, so the input precedes the left icon and the status
     * container comes last. Inside the status container the clear button sits before the status
     * views and the locked icon.
     */
    init {
        addView(textInputView)
        addView(leftIcon)
        closeButton?.let(statusContainer::addView)
        addStatusViews(statusContainer)
        statusContainer.addView(lockedIcon)
        addView(statusContainer)
        applyViewOnlyOption()
        setupListeners()

        // checkField runs only after every view and listener is in place.
        checkField(this, tdField)

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createTextInputView(): AutocompleteFieldView {
        return AutocompleteFieldView(mainAct, controller, tdField, host).apply {
            setTextColor(0xFF181919.toInt())
            setHintTextColor(0xFF919393.toInt())
            ViewStyler.applyTypography(this, DefaultTypographyStyle.BODY)

            host.getTitleView()?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            // Calendar and time picker fields override the grey hint set above with the named
            // darkGray colour.
            if (tdField?.params?.let {
                    it.contains("TDFieldOptionCalendarPicker") ||
                    it.contains("TDFieldOptionTimePicker")
                } == true) {
                setHintTextColor(ColorUtils.getNamedColor(mainAct, "darkGray"))
            }
            // The cursor stays hidden until onTextInputActivated turns it on.
            isCursorVisible = false
            isSingleLine = true
            setBackgroundColor(Color.TRANSPARENT)

            if (tdField?.params?.contains("TDFieldOptionAutoCorrectNone") == true) {
                // This replaces the whole inputType rather than adding a flag to it.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            // Layout
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // Zero width with weight 1 lets the input take whatever width the icons leave.
                weight = 1f
            }
            val padding = resources.getDimensionPixelSize(DimenRes.textInputPadding)
            setPadding(padding, 0, padding, 0)

            val locked: Boolean = tdField?.params?.contains("TDFieldOptionLocked") == true;
            val viewOnly: Boolean = tdField?.params?.contains("TDFieldOptionViewOnly") == true

            // If field options are viewOnly or locked, we want to disable the editText
            if (locked || viewOnly) {
                // Locked or view-only inputs are disabled, and the input listeners and
                // deactivation callback are attached only in the else branch.
                isActivated = false
                isEnabled = false
            } else {
                setUpTextInputListeners(this)
                setOnDeactivatedListener {
                    resetStatusOnDeactivated(this@TextFieldView)
                }
            }


            // The placeholder is written as real text, not a hint, so the text getter returns it;
            // empty placeholders are skipped.
            tdField!!.placeholder?.let { placeholder ->
                if (placeholder.isNotEmpty()) {
                    setText(placeholder)
                }
            }

            // The watcher is registered after the placeholder is set, so setting the placeholder
            // does not reach it.
            val textWatcher = this@TextFieldView.textWatcher
            addTextChangedListener(textWatcher)
            this@TextFieldView.setLabelFor(id)
        }
    }

    /**
     * The status is reset first, then async fields revalidate, and the outside listener is told
     * last.
     */
    private fun resetStatusOnDeactivated(view: TextFieldView) {
        view.status = FieldContainer.FieldStatus.DEFAULT
        // Validate the field after deactivation when async validation is requested
        if (view.tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
            view.revalidate()
        }
        onDeactivatedListener?.onDeactivated()
    }

    /**
     * The title is recoloured, any error message is cleared and the cursor is shown. The clear
     * button appears only if there is text. The action listener is then notified before the
     * activity is asked to refresh its layout.
     */
    private fun onTextInputActivated() {
        host.getTitleView()?.setTextColor(0xFF565757.toInt())
        host.animateLayoutChange()
        host.clearErrorMessage()
        textInputView.isCursorVisible = true
        if (toStringOrEmpty(textInputView.text).isNotEmpty()) {
            showCloseButton()
        }

        editTextActionListener?.onAction()

        // Ask the activity to refresh its layout
        mainAct.layoutInvalidated = true
        mainAct.refreshLayout()
    }

    override var text: String
        get() {
        val editTextText = textInputView.text.toString()
        val option = tdField?.params?.contains("TDFieldOptionSearch") == true
        // Only search fields are stripped. If the localized string were "Here", the input "Main St
        // Here" would return "Main St". Both other branches return the input unchanged.
        return if (option && editTextText.isNotEmpty()) {
            StringUtils.replace(editTextText, " " + Strings.localized("current_location"), "", false)
        } else if (editTextText.isEmpty()) {
            editTextText
        } else {
            editTextText
        }
    }

    /**
     * Text reaches the input when there are no drop-down items or it matches one; with no match
     * the input is left as is, but listeners and onValueChanged still run.
     */
        set(value) {
        val items = textInputView.dropDownItems
        if (items == null || items.contains(value)) {
            textInputView.setText(value)
        }

        // An empty value hides the clear button even when the items reject the empty string and
        // the input keeps its old text.
        if (value.isEmpty()) {
            closeButton?.visibility = View.GONE
        }
        itemChangedListener?.onItemChanged()

        onValueChanged()
    }

    override fun onDefaultStatus() {
        closeButton?.visibility = View.GONE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.setEnabled(enabled)  // Also disable the text input
    }

    override fun onFocusedStatus() {
        onTextInputActivated()
        textInputView.requestFocus()
        // The selection uses the getter's length. On a search field with the suffix stripped, the
        // caret lands before the suffix.
        textInputView.setSelection(text.length)
        if (text.isNotEmpty()) {
            closeButton?.visibility = View.VISIBLE
        }
    }

    override fun applyFieldValue(fieldValue: String?) {
        // Null leaves the text untouched, while an empty string still goes through the setter.
        fieldValue ?: return
        text = fieldValue
    }

    override fun setContainerFocusable(b: Boolean) {
        // Focusability is applied to the input view only, not to this container.
        textInputView.setFocusable(b)
    }

    override fun setContainerFocusableInTouchMode(b: Boolean) {
        textInputView.setFocusableInTouchMode(b)
    }
}
