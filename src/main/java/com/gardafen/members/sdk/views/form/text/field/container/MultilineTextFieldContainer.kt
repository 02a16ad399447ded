/*
 * Multiline text form field: a vertical container of fixed height with a four-line scrolling input
 * above a status row that holds an optional character counter, the locked icon and the
 * async-validation views. The init block reads the length bounds from the field before building
 * the input, which gets a length filter, and the counter. It then adds the views, applies the
 * view-only option, runs validation and sets the initial value. Every write goes through the text
 * setter, which refreshes the counter and notifies itemChangedListener. Typing refreshes the
 * counter through a separate watcher.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.attachment.FieldLabels
import display.DensityUtils
import app.form.support.FieldIconFactory
import app.form.support.checkField
import app.input.LockableTextInput
import app.screen.BaseScreen
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CharacterCounterView
import com.gardafen.members.sdk.views.FormFieldView

/**
 * host provides the title view that is removed from accessibility, and it is also handed to the
 * input.
 */
class MultilineTextFieldContainer(
    mainAct: MainActivity2,
    controller: BaseScreen?,
    tdField: FormField,
    private val host: FormFieldView
) : BaseTextFieldContainer(tdField, mainAct, controller), LengthBoundedFieldContainer { 

    override val minLen: Int?
    override val maxLen: Int?

    private val characterCounter: CharacterCounterView?

    override val statusContainer: ViewGroup
    /**
     * Neither view exists here, so the base class's null-safe close-button updates do nothing.
     */
    override val closeButton: View? = null
    override val leftIcon: View? = null

    override val textInputView: LockableTextInput
    override var itemChangedListener: DropdownField.ItemChangedListener? = null
    override var editTextActionListener: TextFieldContainer.EditTextActionListener? = null

    /**
     * Delegates to the input, so assigning a new listener replaces the one createTextInput
     * installs and with it the status reset in onEditorDeactivated.
     */
    override var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    /**
     * Order matters: the lengths must be read before the input and the counter are built, and the
     * status container must exist before views are added to it.
     */
    init {
        configureLayout2()
        configureLockedIcon()

        statusContainer = createStatusContainer()
        minLen = FieldLabels.minLength(tdField)
        maxLen = FieldLabels.maxLength(tdField)
        textInputView = createTextInput(minLen = minLen, maxLen = maxLen)
        characterCounter = if (tdField.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
            createCharacterCounter(minLen = minLen, maxLen = maxLen)
        } else null

        // The input is added before the status row, so in the vertical layout the row sits below
        // the text.
        addView(textInputView)

        if (characterCounter != null) {
            statusContainer.addView(characterCounter)
        }

        // Inside the row, the locked icon follows the counter and comes before the
        // async-validation views.
        statusContainer.addView(lockedIcon)
        addAsyncViews(statusContainer)
        addView(statusContainer)

        applyViewOnlyOption()

        runAsyncValidation()
        checkField(this, tdField)

        // A null or blank value leaves the input empty. Any other value goes through the text
        // setter, which updates the counter and notifies itemChangedListener.
        val fieldText = tdField.text
        if (fieldText?.isBlank() == false) {
            applyFieldValue(fieldText)
        }
    }

    /**
     * Full-width counter given the same length bounds as the input.
     */
    private fun createCharacterCounter(minLen: Int?, maxLen: Int?) = CharacterCounterView(mainAct, minLen, maxLen).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setTextColor(0xFF565757.toInt())
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createTextInput(minLen: Int?, maxLen: Int?): LockableTextInput {
        // Read once when the input is created. Touch, focus and deactivation listeners are
        // installed only for inputs that are not locked.
        val locked = tdField?.params?.contains("TDFieldOptionLocked") == true

        val editTextView = LockableTextInput(mainAct, controller, host, locked, tdField)

        // Layout
        editTextView.layoutParams = (editTextView.layoutParams as MarginLayoutParams).apply {
            width = LayoutParams.MATCH_PARENT
            height = fieldHeight
            marginStart = fieldMargin
            marginEnd = fieldMargin
            topMargin = fieldMargin
        }

        // Keep the host title and this container out of accessibility
        host.titleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // Together with the hidden title, this leaves the input as the field's accessibility
        // target.
        this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // Misc
        editTextView.maxLines = 4
        // The height stays at four lines, and longer text scrolls inside the input.
        editTextView.setLines(4)
        editTextView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        editTextView.gravity = Gravity.START or Gravity.TOP
        editTextView.isCursorVisible = true
        editTextView.overScrollMode = OVER_SCROLL_ALWAYS
        editTextView.scrollBarStyle = SCROLLBARS_INSIDE_INSET
        editTextView.isScrollbarFadingEnabled = true
        editTextView.isVerticalScrollBarEnabled = true

        // With no maxLen, no filter is set. With maxLen 200, characters past 200 are dropped.
        // Assigning filters replaces any filters the input already had.
        maxLen?.let {
            editTextView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(it))
        }

        if (!locked) {
            // Installs the base touch and focus listeners. The touch listener set below replaces
            // the base one, because a view keeps only one, so only the focus handling from here
            // remains.
            setUpTextInputListeners(editTextView)

            // When the input is deactivated, the field goes back to DEFAULT status.
            editTextView.onDeactivatedListener = TextFieldContainer.OnDeactivatedListener {
                onEditorDeactivated()
            }

            editTextView.setOnTouchListener { view, e ->
                if (tdField?.params?.contains("TDFieldOptionLocked") == true ||
                    tdField?.params?.contains("TDFieldOptionViewOnly") == true
                ) {
                    return@setOnTouchListener false
                }

                // Nothing happens until the input has focus, so the first touch only lets the
                // input take focus. Once it is focused, the parent is stopped from intercepting,
                // so dragging scrolls the text instead of the enclosing view.
                if (editTextView.hasFocus()) {
                    if (e.action == MotionEvent.ACTION_UP && hasFocus()) {
                        status = FieldContainer.FieldStatus.FOCUSED
                    }

                    // Disallow the touch request for parent scroll on touch of child view
                    view?.parent?.requestDisallowInterceptTouchEvent(true)

                    // A scroll action gives interception back to the parent and consumes the
                    // event.
                    if (e.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_SCROLL) {
                        // Hand scroll events back to the parent
                        view?.parent?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }

                // Returning false keeps the input's own touch handling, such as cursor placement.
                return@setOnTouchListener false
            }
        }

        // Attached whether or not the field is locked, so programmatic writes to a locked field
        // still refresh the counter.
        editTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateCounter()
            }
        })

        return editTextView
    }

    /**
     * Matches the lost-focus branch of handleFocusChange.
     */
    private fun onEditorDeactivated() {
        status = FieldContainer.FieldStatus.DEFAULT

        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
            revalidate()
        }
    }

    private fun createStatusContainer(): ViewGroup {
        return FieldIconFactory.createContainerLayout(mainAct, resources).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = fieldMargin
                rightMargin = fieldMargin
                leftMargin = fieldMargin
            }
        }
    }

    companion object {
        /**
         * Converted from dp to pixels once. The container and the input share this height.
         */
        private val fieldHeight = DensityUtils.dpToPx(100)
        private val fieldMargin = DensityUtils.dpToPx(8)
    }

    private fun updateCounter() {
        // Counts the current text length. Does nothing when the counter option is off.
        characterCounter?.updateCounter(text.length)
    }

    private fun configureLayout2() {
        orientation = VERTICAL

        layoutParams = layoutParams.apply {
            height = fieldHeight
        }
    }

    private fun configureLockedIcon() {
        // The locked icon stretches to the height of the status row.
        lockedIcon.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDisabledStatus() {
        super.onDisabledStatus()
        // The counter is made visible again after the base disabled handling runs.
        characterCounter?.visibility = View.VISIBLE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        // The input is enabled or disabled explicitly, because a parent's enabled state does not
        // reach its children.
        textInputView.isEnabled = enabled
    }

    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            // setText triggers the input's watchers, including the counter watcher, before the
            // explicit update. The item listener fires on every write, including the initial value
            // set in init.
            textInputView.setText(value)
            updateCounter()
            itemChangedListener?.onItemChanged()
        }

    override fun applyFieldValue(value: String?) {
        // Null is ignored, but an empty string clears the field.
        if (value == null) return

        text = value
    }

    /**
     * Focusability is applied to the input, not to the container.
     */
    override fun setContainerFocusable(enabled: Boolean) {
        textInputView.isFocusable = enabled
    }

    override fun setContainerFocusableInTouchMode(enabled: Boolean) {
        textInputView.isFocusableInTouchMode = enabled
    }
}
