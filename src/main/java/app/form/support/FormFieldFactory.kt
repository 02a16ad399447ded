/*
 * Turns a FormField into a concrete field container by checking its params and options in a fixed
 * priority order, then applies a placeholder hint to plain text containers. create is the entry
 * point: it calls createFieldView to pick the container, then applyHint. Country phone fields are
 * assembled from two synthetic FormFields, a country-code dropdown and a phone text input, which
 * share one CountryPhoneHelper with the composite view and its callbacks. Dropdown option text
 * comes from a StringLookup: either a fixed list of option texts or a per-index lookup through the
 * phone helper.
 */
package app.form.support

import app.attachment.ComponentStyle
import app.phone.CountryPhoneHelper
import app.phone.PhoneFieldCallbacks
import app.presenter.PresenterFactory
import app.screen.BaseScreen
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView as EditableFormField
import com.gardafen.members.sdk.views.StringListSource
import com.gardafen.members.sdk.views.StringLookup
import com.gardafen.members.sdk.views.form.text.field.container.CalendarTextField
import com.gardafen.members.sdk.views.form.text.field.container.CountryPhoneFieldView
import com.gardafen.members.sdk.views.form.text.field.container.CreditCardTextField
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerField
import com.gardafen.members.sdk.views.form.text.field.container.DateTimeFieldView
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFieldView
import com.gardafen.members.sdk.views.form.text.field.container.DropdownField
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.MultilineTextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.SpinnerTextField
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContract
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldView

/**
 * Builds the field container matching a [FormField]'s params and options.
 */
object FormFieldFactory {

    /**
     * Builds an `additionalValue` text field seeded with [value]; [label] is used as the
     * title, with a default when none is supplied.
     */
    @JvmStatic
    fun createAdditionalValueField(value: String, label: String?): FormField =
        FormField().apply {
            // The title falls back to "Please Describe" for both null and empty labels, and value
            // becomes the field's initial text.
            name = "additionalValue"
            type = "formTextField"
            title = if (label.isNullOrEmpty()) "Please Describe" else label
            text = value
        }

    /**
     * Order decides ties: a field with the country-phone param always becomes a country phone view
     * even if it has options, and any other field with options becomes a dropdown before the date,
     * calendar, time, autocomplete, text-area or credit-card params are checked. For example,
     * options plus TDFieldOptionDatePicker gives a DropDownFieldView. With no matching rule the
     * result is a SpinnerTextField.
     */
    private fun createFieldView(
        tdField: FormField,
        mainAct: MainActivity2,
        parentField: EditableFormField,
        screen: BaseScreen?,
    ): FieldContainer {
        // Country phone field takes priority
        if (tdField.params?.contains("TDFieldOptionCountryPhoneNumber") == true) {
            return createCountryPhoneField(tdField, mainAct, parentField, screen)
        }

        if (tdField.options.size > 0) {
            return createFieldItem(tdField, mainAct, parentField, screen, createDefaultStyle(), tdField.options.toTextOptions())
        }

        if (tdField.params?.contains("TDFieldOptionDatePicker") == true) {
            return DateTimeFieldView(tdField, mainAct, screen)
        }
        if (tdField.params?.contains("TDFieldOptionCalendarPicker") == true) {
            return CalendarTextField(mainAct, parentField, screen, tdField)
        }
        if (tdField.params?.contains("TDFieldOptionTimePicker") == true) {
            return DatePickerField(mainAct, parentField, screen, tdField)
        }
        if (tdField.params?.contains("TDFieldOptionAutocomplete") == true) {
            return TextFieldView(mainAct, parentField, screen, tdField)
        }
        if (tdField.params?.contains("TDFieldOptionTextArea") == true) {
            return MultilineTextFieldContainer(mainAct, screen, tdField, parentField)
        }
        if (tdField.params?.contains("TDFieldOptionCreditCard") == true) {
            return CreditCardTextField(mainAct, parentField, screen, tdField)
        }
        return createDefaultField(tdField, mainAct, parentField, screen)
    }

    private fun createCountryPhoneField(
        tdField: FormField,
        mainAct: MainActivity2,
        parentField: EditableFormField,
        screen: BaseScreen?,
    ): FieldContainer {
        // The phone number input has no options, so createDefaultField makes it a SpinnerTextField
        // carrying only the lock and view-only flags.
        val textInputView = createPhoneInputField(tdField).let { formField ->
            createDefaultField(
                formField,
                mainAct,
                parentField,
                screen,
            )
        }
        // The same helper instance is passed to the option lookup, the callbacks and the composite
        // view.
        val phoneHelper =
            CountryPhoneHelper()
        // The country-code dropdown uses the overridden-colour style rather than the default style
        // used for ordinary option fields.
        val style = createStyle()
        val optionLookup = createOptionLookup(tdField.options, phoneHelper)
        val countryCodeField =
            createCountryCodeField(tdField).let { formField ->
                createFieldItem(
                    formField,
                    mainAct,
                    parentField,
                    screen,
                    style,
                    optionLookup,
                )
            }
        return CountryPhoneFieldView(
            mainAct,
            tdField,
            parentField,
            PhoneFieldCallbacks(phoneHelper, PresenterFactory.createInstance(mainAct)),
            phoneHelper,
            countryCodeField,
            textInputView,
        )
    }

    /**
     * The country picker is locked when the source field is locked, view-only or has the
     * disabled-country-picker param; view-only is mapped to the locked param, so the picker never
     * carries TDFieldOptionViewOnly. The options list reference is shared with tdField.
     */
    private fun createCountryCodeField(tdField: FormField): FormField {
        val countryPhonePickerParams = arrayListOf<String>()
        val isLocked = tdField.params?.contains("TDFieldOptionLocked") == true
        val isViewOnly = tdField.params?.contains("TDFieldOptionViewOnly") == true
        if (isLocked || isViewOnly) {
            countryPhonePickerParams.add("TDFieldOptionLocked")
        } else if (tdField.params?.contains("TDFieldOptionDisabledCountryPicker") == true) {
            countryPhonePickerParams.add("TDFieldOptionLocked")
        }
        return FormField().apply {
            this.name = "PHONE_INPUT_COUNTRY_CODE_FIELD"
            this.type = "formTextField"
            this.options = tdField.options
            this.params = countryPhonePickerParams
        }
    }

    private fun createPhoneInputField(tdField: FormField): FormField {
        // Only the locked and view-only flags are carried over; every other param of tdField, and
        // its options, are left off the input field.
        val phoneInputParams = arrayListOf<String>()
        if (tdField.params?.contains("TDFieldOptionLocked") == true) {
            phoneInputParams.add("TDFieldOptionLocked")
        }
        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            phoneInputParams.add("TDFieldOptionViewOnly")
        }
        return FormField().apply {
            this.name = "PHONE_INPUT_TEXT_FIELD"
            this.type = "formTextField"
            this.params = phoneInputParams
        }
    }

    private fun countryPhoneText(
        options: List<FieldOption>,
        phoneHelper: CountryPhoneHelper,
        index: Int,
    ): String {
        // An index outside options gives an empty string instead of throwing.
        val option = options.getOrNull(index) ?: return ""
        return phoneHelper.displayText(option)
    }

    fun create(
        field: FormField,
        mainAct: MainActivity2,
        host: EditableFormField,
        screen: BaseScreen?,
    ): FieldContainer =
        createFieldView(field, mainAct, host, screen).also { fieldView ->
            applyHint(fieldView, field)
        }

    /**
     * Sets the edit text's hint for a [TextFieldContainer] built for [tdField].
     * No-op for other container types or when there is no placeholder.
     */
    private fun applyHint(fieldView: FieldContainer, tdField: FormField) {
        // Only TextFieldContainer results get a hint; sub-fields made inside
        // createCountryPhoneField never pass through here, because they are built by direct calls.
        if (fieldView is TextFieldContainer) {
            FieldTextHelper.getPlaceholder(tdField)?.let { fieldView.textInputView.hint = it }
        }
    }

    private fun createDefaultStyle(): ComponentStyle = ComponentStyle.defaultStyle()

    /**
     * Both text colours are set to the same fixed value, so selected and unselected option text
     * look alike.
     */
    private fun createStyle(): ComponentStyle = createDefaultStyle().copy(
        textColor = -525831,
        textColorSelect = -525831,
    )

    private fun createFieldItem(
        tdField: FormField,
        mainAct: MainActivity2,
        parentField: EditableFormField,
        screen: BaseScreen?,
        styleData: ComponentStyle,
        optionArray: StringLookup,
    ): DropdownField =
        DropDownFieldView(
            mainAct,
            parentField,
            screen,
            tdField,
            styleData,
            optionArray,
        )

    /**
     * Texts are computed per index on each lookup, so the options list is read at lookup time
     * rather than copied.
     */
    private fun createOptionLookup(
        options: List<FieldOption>,
        phoneHelper: CountryPhoneHelper,
    ): StringLookup =
        StringLookup { index ->
            countryPhoneText(options, phoneHelper, index)
        }

    /**
     * Option texts are mapped once into a new list when the dropdown is built.
     */
    private fun List<FieldOption>.toTextOptions(): StringLookup =
        StringListSource(map { it.text })

    private fun createDefaultField(
        tdField: FormField,
        mainAct: MainActivity2,
        parentField: EditableFormField,
        screen: BaseScreen?,
    ): TextFieldContract = SpinnerTextField(mainAct, parentField, screen, tdField)

}
