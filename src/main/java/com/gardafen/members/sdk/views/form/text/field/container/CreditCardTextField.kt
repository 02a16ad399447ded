/*
 * A card-number input container: it wraps a lockable text input, detects the card type of the
 * entered digits, shows a matching brand icon in a status container beside the input and rewrites
 * the text in card format. Typed text goes through the TextWatcher into formatText, which picks
 * the icon and returns the formatted string. The text setter writes that string back with the
 * watcher detached, so the write does not re-enter the watcher. Touch and focus move status
 * between DEFAULT and FOCUSED, and losing focus can start async validation.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormEditText
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import display.DensityUtils
import app.attachment.CreditCardDetector
import app.attachment.CreditCardDetector.CardType
import res.DimenRes
import numbers.DimensionConverter
import app.input.LockableTextInput
import app.util.Strings
import app.form.support.FieldIconFactory
import app.form.support.checkField
import kotlin.text.Regex
import app.text.StringUtils
import app.screen.BaseScreen

class CreditCardTextField(mainAct: MainActivity2, formFieldView: FormFieldView, screen: BaseScreen?, tdField: FormField) : com.gardafen.members.sdk.views.form.text.field.container.FormFieldView(tdField, mainAct, screen), TextFieldContract {

    private val host: FormFieldView = formFieldView
    /**
     * This is one fixed instance because init attaches it and setEditTextWithoutTextWatcher
     * detaches and re-attaches it; removal only works with the same object that was added.
     */
    private val textWatcher: TextWatcher = createTextWatcher()
    override val statusContainer: ViewGroup = FieldIconFactory.createContainerLayout(mainAct, resources)
    override val spinner: ProgressSpinner = FieldIconFactory.createProgressSpinner(context)
    private val creditCardIcon: ImageView = FieldIconFactory.createHiddenIcon(context)
    override val textInputView: FormEditText = createTextInputView()

    override var editTextActionListener: TextFieldContainer.EditTextActionListener? = null
    override var itemChangedListener: DropdownField.ItemChangedListener? = null
    override val leftIcon: View? = null
    override val closeButton: View? = null

    init {
        // Locked fields get no watcher here, so typing in them is never reformatted.
        if (tdField.params?.contains("TDFieldOptionLocked") != true) {
            textInputView.addTextChangedListener(textWatcher)
        }
        addView(this.textInputView)
        this.statusContainer.addView(creditCardIcon)
        this.statusContainer.addView(spinner)
        this.statusContainer.addView(lockedIcon)
        setUpStatusContainer(statusContainer)
        addView(statusContainer)
        setUpLayout()
        refreshStatus()
        checkField(this, tdField)

        // Show credit card icon if initial value exists.
        tdField.text?.let {
            if (!StringUtils.isBlank(it)) {
                // Both listeners are still null at this point, because property initializers and
                // init blocks run in declaration order, so setting the initial text here notifies
                // nobody.
                text = formatText(it)
            }
        }
    }

    private fun createTextInputView(): FormEditText {
        val isLocked = tdField?.params?.contains("TDFieldOptionLocked") == true
        val textInput = LockableTextInput(mainAct, controller, host, isLocked, tdField)
        if (host.titleView != null) {
            // The host title and this container are marked not important for accessibility; the
            // input's own setting is left unchanged.
            host.titleView!!.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        // Locked inputs get no touch or focus listeners and no deactivation handler, so user input
        // never moves them out of their initial status.
        if (!isLocked) {
            setUpTextInputListeners(textInput)
            // This repeats the focus-loss branch of performFocusChange: status goes back to
            // DEFAULT and, with TDFieldOptionAsyncValidation in params, validateAsync runs.
            textInput.onDeactivatedListener = TextFieldContainer.OnDeactivatedListener {
                // loosing focus
                status = FieldStatus.DEFAULT
                if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    validateAsync()
                }
            }
        }
        return textInput
    }

    private fun formatText(text: String): String {
        // This detects the type from the raw string and updates the icon as a side effect, then
        // formats the number for that type; the caller must assign the returned string itself.
        val cardType: CardType = CreditCardDetector.detectCardType(text)
        setCreditCardIcon(cardType)
        return Strings.formatCardNumber(text, cardType)
    }

    private fun setEditTextWithoutTextWatcher(text: String) {
        // The watcher is removed for the write because setText fires onTextChanged, which would
        // call formatText and this setter again without end.
        textInputView.removeTextChangedListener(textWatcher)
        textInputView.setText(text)
        // This puts the cursor after the last character, because reformatting can change the
        // length and the user keeps typing at the end.
        textInputView.setSelection(textInputView.text!!.length)
        textInputView.addTextChangedListener(textWatcher)
    }

    /**
     * Helper function to set up all listeners waiting for user interaction pertaining to EditText
     * type.
     * @param editText the editText to set listeners on
     */
    private fun setUpTextInputListeners(editText: EditText) {
        editText.setOnTouchListener { view, event -> performTouch(view, event) }
        editText.setOnFocusChangeListener { view, isActive ->
            performFocusChange(
                view,
                isActive
            )
        }
    }

    // Locked and view-only fields ignore touches.
    private fun performTouch(view: View?, event: MotionEvent): Boolean {
        val params = tdField?.params
        // Returning false leaves the event unconsumed, and the status stays as it is.
        if (params?.contains("TDFieldOptionLocked") == true || params?.contains("TDFieldOptionViewOnly") == true) {
            return false
        }
        // The container's own touch handling decides the return value. Status only becomes FOCUSED
        // when a touch is lifted while this container holds focus.
        val handled = super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP && hasFocus()) {
            status = FieldStatus.FOCUSED
        }
        return handled
    }

    private fun performFocusChange(view: View?, isActive: Boolean) {
        if (!isActive) {
            status = FieldStatus.DEFAULT
            // Asynchronous validation runs only when focus is lost, and only for fields whose
            // params include TDFieldOptionAsyncValidation.
            if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                validateAsync()
            }
        } else {
            status = FieldStatus.FOCUSED
        }
    }

    fun resetCreditCardIcon() {
        // Hiding the icon also restores the narrower container width that leaves no room for it.
        creditCardIcon.visibility = View.GONE
        (statusContainer.layoutParams as LinearLayout.LayoutParams).width = resources.getDimensionPixelSize(DimenRes.statusContainerWidth)
    }

    fun showCreditCardIcon(resId: Int, buttonRightFieldPadding: Float) {
        // Disabled and view-only fields keep the icon hidden, because setCreditCardIcon has
        // already reset it before calling here.
        if (status == FieldStatus.DISABLED || status == FieldStatus.VIEW_ONLY) {
            return
        }
        (statusContainer.layoutParams as LinearLayout.LayoutParams).width = resources.getDimensionPixelSize(DimenRes.statusContainerWidthWithIcon)
        creditCardIcon.visibility = View.VISIBLE
        // The left padding is given in dp, converted to pixels and rounded; VISA, for example,
        // passes 9.5.
        creditCardIcon.setPadding(DimensionConverter.roundToInt(DensityUtils.dpToPx(buttonRightFieldPadding)), 0, 0, 0)
        creditCardIcon.setImageResource(resId)
    }

    fun setCreditCardIcon(cardType: CardType) {
        // This always resets first, so a switch between brands, or a type with no branch below,
        // leaves no stale icon and brings back the narrow width.
        resetCreditCardIcon()

        when (cardType) {
            CardType.VISA -> showCreditCardIcon(CreditCardDetector.visaIcon(), 9.5f)
            CardType.MASTERCARD -> showCreditCardIcon(CreditCardDetector.mastercardIcon(), 11.0f)
            CardType.AMEX -> showCreditCardIcon(CreditCardDetector.amexIcon(), 11.0f)
            CardType.DISCOVER -> showCreditCardIcon(CreditCardDetector.discoverIcon(), 8.0f)
            else -> {}
        }
    }

    override var text: String
        get() = textInputView.text.toString()
        set(text) {
            // Every assignment notifies both listeners after the write, including the reformat
            // done on each keystroke.
            setEditTextWithoutTextWatcher(text)

            editTextActionListener?.onAction()
            itemChangedListener?.onItemChanged()
        }

    override fun applyFieldValue(text: String?) {
        text?.let {
            // Values for fields without TDFieldOptionCreditCard are ignored, as are null values.
            if (tdField?.params?.contains("TDFieldOptionCreditCard") == true) {
                val cardType = CreditCardDetector.detectCardType(it)
                setCreditCardIcon(cardType)
                // This assignment goes through the text setter, so both listeners fire.
                this.text = Strings.formatCardNumber(it, cardType)
            }
        }
    }

    override val displayText: String
        get() {
            val text = text // Replacing the space characters when the text field has credit card opt.
            return if (tdField?.params?.contains("TDFieldOptionCreditCard") == true) {
                // This strips the spaces that formatting added: "4111 1111" becomes "41111111".
                return Regex(" ").replace(text, "")
            } else text
        }

    override fun onErrorStatus() {
        super.onErrorStatus()
        // After the base error handling, the brand icon is hidden and the container shrinks back.
        // The icon returns only when formatText or applyFieldValue runs again.
        if (creditCardIcon.visibility == View.VISIBLE) {
            resetCreditCardIcon()
        }
    }

    private fun createTextWatcher(): TextWatcher {
        return object : TextWatcher {
            private var s = ""
            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                // Reformatting while typing happens only when GardafenSdk.isTrackingEnabled is
                // true; otherwise typed text stays raw.
                if (GardafenSdk.isTrackingEnabled) {
                    val cardNumber = sequence.toString()
                    // The setter replaces the whole content, including the character just typed,
                    // with the formatted version.
                    text = formatText(cardNumber)
                }
            }

            override fun beforeTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                s = sequence.toString()
            }

            override fun afterTextChanged(sequence: Editable) {
            }
        }
    }

    override fun setContainerEnabled(isEnabled: Boolean) {
        super.setContainerEnabled(isEnabled)
        textInputView.isEnabled = isEnabled
    }

    override fun setContainerFocusable(isFocusable: Boolean) {
        // Only the inner input changes focusability; the container itself is left as it is.
        textInputView.setFocusable(isFocusable)
    }

    override fun setContainerFocusableInTouchMode(isFocusableInTouchMode: Boolean) {
        textInputView.setFocusableInTouchMode(isFocusableInTouchMode)
    }

    override fun setLoading(isLoading: Boolean) {
        // The spinner toggles on its own, and the brand icon stays as it was.
        spinner.visibility = if (isLoading) View.VISIBLE else View.GONE
        spinner.setAnimating(isLoading)
    }

    override var onDeactivatedListener: TextFieldContainer.OnDeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(listener) {
            // This replaces the handler set in createTextInputView, so the status reset and async
            // validation stop unless the new listener does them.
            textInputView.onDeactivatedListener = listener
        }
}
