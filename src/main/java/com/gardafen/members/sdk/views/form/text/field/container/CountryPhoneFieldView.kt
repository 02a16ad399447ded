/*
 * Combines a country dropdown and a phone text input into one horizontal form field whose value is
 * a JSON string holding the country name, the option value and the phone number. Construction lays
 * out both children, wires the dropdown selection listener and the phone formatter, then seeds the
 * input with the selected country's code. Reading fieldValue strips that code from the input text,
 * and writing it selects the matching country by name and rewrites the text as code plus number.
 * Status changes are clamped by the view-only and locked options, pushed to the phone input, and
 * most of them reset the host form status to Idle.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.attachment.TimedEventListener
import core.optNullableString
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.DropDownSpinner
import com.gardafen.members.sdk.views.FormFieldView as EditableFormField
import com.gardafen.members.sdk.views.FormFieldView.FormStatus
import com.gardafen.members.sdk.views.IntValueListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import display.DensityUtils
import res.IdRes
import json.JsonUtils
import org.json.JSONObject
import app.phone.CountryPhoneHelper
import app.phone.PhoneFieldCallbacks as PhoneInputFormatter

/**
 * Handles a phone field that has two components, a dropdown and an editable text field. Container
 * of countryCodeDropDown and phoneNumberTextInput, where:
 * 1. The dropdown is used to select the country code.
 * 2. The phoneNumberTextInput is used to enter the phone number.
 *
 * The field value aggregates both components: the selected country name and code, and the phone
 * number without the country code.
 */
@SuppressLint("ViewConstructor")
internal class CountryPhoneFieldView(context: Context,
                                     private val tdField: FormField,
                                     private val host: EditableFormField,
                                     private val phoneInputFormatter: PhoneInputFormatter,
                                     private val countryPhoneHelper: CountryPhoneHelper,
                                     private val countryCodeDropDown: DropdownField,
                                     private val phoneNumberTextInput: TextFieldContract
) : LinearLayout(context),
        CountryFieldContainer {

    // Country code dropdown Index, used for detect the condition change in listener
    private var lastSelectedIndex: Int = -1

    // Detect when the country selection changes to update the phone.
    private val dropDownSelectedListener = IntValueListener { onDropDownSelected(it) }

    /**
     * Bypass rule verification, enabled for optional fields.
     */
    override var bypassIsValid: Boolean = tdField.hasOption("TDFieldOptionIsOptional")

    /**
     * There is no icon or status container of its own, because each status is forwarded to the
     * phone input child.
     */
    override val leftIcon: View? = null
    override val statusContainer: ViewGroup? = null

    // This public property aggregates the country and the phone as JSON
    override var fieldValue: String?
        get() = buildFieldValue()
        set(value) {
            // A null value, unparsable JSON, a missing key or a country name with no matching
            // option all leave the field unchanged.
            applyFieldValue(value)
        }

    override var asyncValidationListener: TimedEventListener? = null

    // Dropdown
    override var itemChangedListener: DropdownField.ItemChangedListener?
        get() = countryCodeDropDown.itemChangedListener
        set(value) {
            // This delegates straight to the dropdown, so the listener is stored on the child and
            // not here.
            countryCodeDropDown.itemChangedListener = value
        }

    // Text of the phone number input.
    override var text: String
        get() = phoneNumberTextInput.text
        set(value) {
            // The input text carries the country code prefix, which buildFieldValue later strips
            // out.
            phoneNumberTextInput.text = value
        }

    // Dropdown
    override val selectedCountry: FieldOption?
        get() = tdField.options.getOrNull(selectedCountryIndex)

    /**
     * A property initializer bypasses the setter, so the initial status is not pushed to the
     * children or the host until the first assignment.
     */
    override var status: FieldStatus = computeInitialStatus()
        set(value) {
            // The view-only option wins over the locked option, and both override the requested
            // value; for example, setting ERROR on a locked field stores DISABLED.
            val resolved = resolveReadOnlyIfNeeded(value)
            field = resolved
            // Every status change re-applies the dropdown's enabled state from the
            // disabled-country-picker option.
            applyCountryPickerState()
            when (resolved) {
                FieldStatus.DEFAULT -> notifyDefaultFormState()
                FieldStatus.FOCUSED -> notifyFocusedFormState()
                FieldStatus.WARNING -> showWarningState()
                FieldStatus.ERROR -> showErrorState()
                FieldStatus.VIEW_ONLY -> applyViewOnlyState()
                FieldStatus.DISABLED -> applyDisabledState()
            }
        }

    override fun setContainerEnabled(enabled: Boolean) {
        countryCodeDropDown.setContainerEnabled(enabled)
        phoneNumberTextInput.setContainerEnabled(enabled)
        // The status setter runs applyCountryPickerState after both children are set, so the
        // dropdown ends up enabled whenever the field lacks the disabled-country-picker option,
        // whatever enabled was.
        status = if (enabled) {
            FieldStatus.DEFAULT
        } else {
            FieldStatus.DISABLED
        }
    }

    // Dropdown
    private val countries: List<FieldOption>
        get() = tdField.options

    // Dropdown
    private val selectedCountryIndex: Int
        get() = (countryCodeDropDown.dropDown as PulseFullWidthSpinner).selectedItemPosition

    /**
     * Order matters: children must be added before margins and widths are set, since those steps
     * cast the existing layoutParams. refreshPhoneInput runs before applyInitialText, so a
     * non-empty tdField.text replaces the country-code prefix it wrote.
     */
    init {
        initLayout()
        addChildViews()
        applyDropdownEndMargin()
        setupChildren()
        setupPhoneInput()
        // When the spinner has no valid position, getOrNull yields null and nothing is written or
        // formatted.
        refreshPhoneInput()
        applyInitialText()
    }

    private fun addChildViews() {
        // Both contract types are cast to View, so an implementation that is not a View throws a
        // ClassCastException here.
        addView(countryCodeDropDown as View)
        addView(phoneNumberTextInput as View)
    }

    private fun applyDropdownEndMargin() {
        val view = countryCodeDropDown as View
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginEnd = DensityUtils.dpToPx(8)
            // The params are assigned back so the view takes the new margin and lays itself out
            // again.
            view.layoutParams = this
        }
    }

    private fun applyFieldValue(value: String?) {
        if (value == null) {
            return
        }
        val (countryName, phoneNumber) = parseFieldValue(value) ?: return
        // The first option whose name matches, ignoring case, is used.
        val countryIndex = findCountryIndex(countryName) ?: return
        val selectedCountry = tdField.options.getOrNull(countryIndex) ?: return
        val countryCode = countryPhoneHelper.getCountryCode(selectedCountry)
        // Country dropdown
        countryCodeDropDown.setDropdownSelection(countryIndex)
        // This sets the formatter's country and writes the bare code, and the next line replaces
        // that text; for code "+1" and number "5551234", the text becomes "+15551234".
        refreshPhoneInput()
        // Phone
        text = countryCode + phoneNumber
    }

    override fun setContainerFocusable(value: Boolean) {
        countryCodeDropDown.setContainerFocusable(value)
        phoneNumberTextInput.setContainerFocusable(value)
    }

    override fun setContainerFocusableInTouchMode(value: Boolean) {
        countryCodeDropDown.setContainerFocusableInTouchMode(value)
        phoneNumberTextInput.setContainerFocusableInTouchMode(value)
    }

    // Detects when the country selection changes to refresh the phone input.
    private fun onDropDownSelected(position: Int) {
        // The spinner's current position is compared with lastSelectedIndex, so repeated callbacks
        // for the same country do not wipe the typed number.
        if (hasSelectedCountryChanged()) {
            lastSelectedIndex = selectedCountryIndex
            refreshPhoneInput()
        }
    }

    private fun findCountryIndex(countryName: String): Int? {
        val index = tdField.options.indexOfFirst {
            it.name.equals(countryName, ignoreCase = true)
        }
        // Returning null instead of -1 lets callers bail out with the elvis operator.
        return if (index != -1) index else null
    }

    private fun buildFieldValue(): String? {
        // No selected country yields no value at all.
        val selectedCountry = selectedCountry ?: return null
        val countryCode = countryPhoneHelper.getCountryCode(selectedCountry)
        // Remove the country code only if it exists, or leaves the number as is.
        val phoneNumber = text.replace(countryCode, "")
                .trim()
        // A text holding only the code counts as empty, so a field left untouched reads as null.
        if (phoneNumber.isEmpty()) {
            return null
        }
        val result = JSONObject()
                .apply {
                    put("countryName", selectedCountry.name)
                    // The countryCode key stores the option's value, not the code string from
                    // countryPhoneHelper.
                    put("countryCode", selectedCountry.value)
                    put("phoneNumber", phoneNumber)
                }
        return JsonUtils.toJsonString(result)
    }

    // Dropdown
    private fun applyDropdownWidth() {
        val view = countryCodeDropDown as View
        (view.layoutParams as ViewGroup.LayoutParams).apply {
            // The dropdown is fixed at 70dp wide, and the phone input keeps its own width beside
            // it.
            this.width = DensityUtils.dpToPx(70)
            view.layoutParams = this
        }
    }

    private fun parseFieldValue(value: String): Pair<String, String>? {
        // Any parse exception is swallowed, and the caller treats the result as no value.
        val source = runCatching { JSONObject(value) }
                .getOrNull() ?: return null
        // Both keys are required, and a missing one rejects the whole value.
        val countryName = source.optNullableString("countryName")
                ?: return null
        val phoneNumber = source.optNullableString("phoneNumber")
                ?: return null
        return countryName to phoneNumber
    }

    // Refresh the phone text input to add the specific format and the country code.
    private fun refreshPhoneInput() {
        val country = selectedCountry ?: return
        applyCountryFormat(country)
        setPhoneInputInitText(country)
    }

    private fun initLayout() {
        id = IdRes.countryPhoneField
        orientation = HORIZONTAL
        // The field takes the full parent width and wraps its height.
        layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        )
    }

    private fun setupChildren() {
        // Country code dropdown field
        applyDropdownWidth()
        // NOTE: By default, the dropDown is disabled if the option is added to the TDField
        updateContainerEnabled()
        // The selection listener is bound after the enabled state is set.
        bindDropDownListener()
        bindSpinnerEvents()
    }

    // Phone number text input field
    private fun setupPhoneInput() {
        phoneNumberTextInput.textInputView.inputType = InputType.TYPE_CLASS_PHONE
        // The formatter watches every edit and formats by the country last passed to setCountry in
        // refreshPhoneInput.
        phoneNumberTextInput.textInputView.addTextChangedListener(phoneInputFormatter)
        // Any editor action on the input resets the host form status to Idle.
        phoneNumberTextInput.editTextActionListener = TextFieldContainer.EditTextActionListener { notifyFormStatusChanged() }
    }

    private fun computeInitialStatus(): FieldStatus {
        return when {
            // This follows the same precedence as resolveReadOnlyIfNeeded, so the stored status
            // matches what the setter would compute.
            tdField.hasOption("TDFieldOptionViewOnly") -> FieldStatus.VIEW_ONLY
            tdField.hasOption("TDFieldOptionLocked") -> FieldStatus.DISABLED
            else -> FieldStatus.DEFAULT
        }
    }

    private fun resolveReadOnlyIfNeeded(status: FieldStatus): FieldStatus {
        return when {
            tdField.hasOption("TDFieldOptionViewOnly") -> FieldStatus.VIEW_ONLY
            tdField.hasOption("TDFieldOptionLocked") -> FieldStatus.DISABLED
            else -> status
        }
    }

    private fun applyCountryPickerState() {
        countryCodeDropDown.setContainerEnabled(!tdField.hasOption("TDFieldOptionDisabledCountryPicker"))
    }

    private fun hasSelectedCountryChanged(): Boolean {
        return selectedCountryIndex != lastSelectedIndex
    }

    private fun applyCountryFormat(country: FieldOption) {
        phoneInputFormatter.setCountry(country)
    }

    private fun notifyFormStatusChanged() {
        // Every status except warning and error ends here, so those two keep the host form status
        // as it was.
        host.formStatus = FormStatus.Idle
    }

    private fun setPhoneInputInitText(country: FieldOption) {
        // This overwrites whatever the user had typed with just the country code.
        phoneNumberTextInput.text = countryPhoneHelper.getCountryCode(country)
    }

    private fun notifyDefaultFormState() {
        phoneNumberTextInput.setContainerEnabled(true)
        phoneNumberTextInput.status = FieldStatus.DEFAULT
        notifyFormStatusChanged()
    }

    private fun notifyFocusedFormState() {
        phoneNumberTextInput.setContainerEnabled(true)
        phoneNumberTextInput.status = FieldStatus.FOCUSED
        notifyFormStatusChanged()
    }

    private fun showWarningState() {
        phoneNumberTextInput.setContainerEnabled(true)
        phoneNumberTextInput.status = FieldStatus.WARNING
    }

    private fun showErrorState() {
        phoneNumberTextInput.setContainerEnabled(true)
        phoneNumberTextInput.status = FieldStatus.ERROR
    }

    private fun applyViewOnlyState() {
        // Both view-only and disabled turn the input off, while the other four statuses turn it
        // back on.
        phoneNumberTextInput.setContainerEnabled(false)
        phoneNumberTextInput.status = FieldStatus.VIEW_ONLY
        notifyFormStatusChanged()
    }

    private fun applyDisabledState() {
        phoneNumberTextInput.setContainerEnabled(false)
        phoneNumberTextInput.status = FieldStatus.DISABLED
        notifyFormStatusChanged()
    }

    // Disables the country picker when the field has the disabled country picker option.
    private fun updateContainerEnabled() {
        val isContainerEnabled = !tdField.hasOption("TDFieldOptionDisabledCountryPicker")
        countryCodeDropDown.setContainerEnabled(isContainerEnabled)
    }

    private fun bindDropDownListener() {
        countryCodeDropDown.setDropDownSelectedListener(dropDownSelectedListener)
    }

    private fun bindSpinnerEvents() {
        countryCodeDropDown.setSpinnerEventListener(object : DropDownSpinner.SpinnerEventsListener {
            override fun onPopupOpened() {
                // Unused
            }

            override fun onPopupClosed() {
                // The input's status is set directly, bypassing this view's status setter, so the
                // container's own status and the host form status stay unchanged.
                phoneNumberTextInput.status = FieldStatus.DEFAULT
            }
        })
    }

    private fun applyInitialText() {
        // This writes through textInputView rather than the text property, and a null or empty
        // field text keeps the code prefix.
        tdField.text?.takeIf { it.isNotEmpty() }?.let { phoneNumberTextInput.textInputView.setText(it) }
    }

}
