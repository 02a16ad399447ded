/*
 * Renders one form field as a vertical group of checkbox option views and reports its checked
 * state back as a field value. The constructor builds everything in a fixed order: an optional
 * divider, the title, an optional horizontal row, one view per option with optional separators,
 * and a hidden error line. Validation and value methods read the option views through
 * checkboxesByName or each option's view link. Error display goes from setErrorMessage and
 * setErrorStatus, or from a chat property, into applyErrorStatus and then updateErrorVisibility,
 * which animates under a transition root. setFieldValue accepts the map shapes that getFieldValue
 * returns.
 */
package com.gardafen.members.sdk.views

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import app.attachment.AppUtils
import app.attachment.ColorStateUtils
import app.attachment.ErrorAwareField
import app.attachment.FieldHelper
import app.attachment.TdLog as FieldLog
import app.attachment.FormFieldView
import app.screens.ScreenActions
import app.util.Strings
import app.util.ViewStyler
import app.util.ViewUtils
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import display.DensityUtils
import fieldlayout.DefaultTypographyStyle
import fieldlayout.ScreenFieldRenderer
import holder.FieldHolder
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.Lazy
import chat.ChatProperty
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import res.IdRes

/**
 * The constructor builds all child views at once, so field.options and field.params must already
 * be set when the view is created.
 */
open class FormCheckboxContainerView(
    protected val activity: MainActivity,
    @JvmField protected val field: FormField,
    protected val controller: ScreenActions
) : LinearLayout(activity), FormFieldView, FieldHolder, ErrorAwareField {

    companion object {
        var containerTag: String = "formCheckboxContainer"
            private set

        /**
         * Builds the container, lets the renderer helper insert it into root at insertIndex, then
         * applies field padding; returns whatever the helper reports about the insertion.
         */
        fun create(context: MainActivity, root: ViewGroup, field: FormField, insertIndex: Int, controllerActions: ScreenActions): Boolean {
            val checkboxContainer = FormCheckboxContainerView(context, field, controllerActions)
            val added = ScreenFieldRenderer.Helper.addToParent(context, root, insertIndex, checkboxContainer, field)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field)
            return added
        }
    }

    override fun getField(): FormField = field

    /**
     * Read by createOptionView during construction, so an overriding getter runs before the
     * subclass's own properties are initialized.
     */
    protected open val checkboxMode: CheckBoxFieldOptionView.CheckboxMode
        get() = CheckBoxFieldOptionView.CheckboxMode.MODE_CHECKBOX

    private val fieldHelper: FieldHelper = FieldHelper(field)

    /**
     * Insertion order follows field.options; if two options share a name, the later view replaces
     * the earlier entry here, while both stay in the layout.
     */
    @JvmField
    val checkboxesByName: MutableMap<String, CheckBoxFieldOptionView> = LinkedHashMap()

    /**
     * Options are added here; it stays this container unless the horizontal flag swaps in a
     * separate row.
     */
    private var optionContainer: ViewGroup = this

    private val horizontalLayout = field.params != null && field.params.contains("TDFieldOptionHorizontalLayout")

    // Closest ancestor registered as transition root, or the direct parent as fallback
    private val sceneRootLazy: Lazy<ViewGroup?> = lazy<ViewGroup?> {
        // Evaluated on first use and cached, including a null result, so the first error toggle
        // should happen after the view has a parent.
        ColorStateUtils.findParentWithId(this, IdRes.transitionRoot) ?: parent as? ViewGroup
    }

    /**
     * For example, params with only the agreement flag give true, and params with both the
     * agreement and optional flags give false.
     */
    private val agreementRequired: Boolean =
        (field.params != null && field.params.contains("TDFieldOptionIsAgreement") && !field.params.contains("TDFieldOptionIsOptional"))

    private var errorView: AppCompatTextView? = null

    /**
     * After construction this holds the last option's view, or null when there are no options; the
     * agreement value in getFieldValue reads it.
     */
    var checkbox: CheckBoxFieldOptionView? = null
        private set

    private var titleLabel: FormTextLabelTextView? = null

    /**
     * Stored by setErrorMessage and shown only on the next setErrorStatus call.
     */
    private var errorMessage: String? = null

    private var errorStatus: Boolean = false

    init {
        // Set first so the agreement branch of getFieldValue finds this container through
        // field.view.
        field.view = this
        setOrientation(VERTICAL)
        setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // Children are appended in call order, so this order is the on-screen order from top to
        // bottom.
        addBottomDivider()
        addTitle()
        if (this.horizontalLayout) {
            addOptionContainer()
        }
        addOptions()
        addErrorView()
    }

    /**
     * Height comes from the divider dimension; the view is kept out of focus and accessibility so
     * it adds no stop for screen readers.
     */
    private fun createSeparator(bottomMargin: Int): View {
        val divider = View(this.activity)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, divider.getResources().getDimensionPixelSize(DimenRes.dividerHeight))
        params.bottomMargin = bottomMargin
        divider.setLayoutParams(params)
        divider.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        divider.isFocusable = false
        divider.setBackgroundColor(ResourcesCompat.getColor(divider.getResources(), ColorRes.dividerColor, null))
        return divider
    }

    private val fieldTitle: String
        get() {
            // Falls back from a non-empty title, to the translated agreement label for agreement
            // fields, to the field name; for example an empty title on a plain field named topics
            // gives "topics".
            val fieldTitle = if (this.field.title != null && this.field.title.length > 0) this.field.title else (if (this.agreementRequired) Strings.translate("Required agreement") else this.field.name)
            return fieldTitle
        }

    private fun createOptionView(i: Int, option: FieldOption): CheckBoxFieldOptionView {
        return CheckBoxFieldOptionView.create(this, this.activity, this.controller, option, this.checkboxMode, i)
    }

    /**
     * The error line starts GONE and is toggled only through updateErrorVisibility; its generated
     * id lets this container register as its accessibility label.
     */
    private fun addErrorView() {
        val errorTextView = AppCompatTextView(getContext())
        errorTextView.setId(View.generateViewId())
        errorTextView.setVisibility(GONE)
        errorTextView.setCompoundDrawablePadding(DensityUtils.dpToPx(8))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = DensityUtils.dpToPx(8)
        errorTextView.setLayoutParams(params)
        errorTextView.setTextColor(-15197927)
        ViewStyler.applyTypography(errorTextView, DefaultTypographyStyle.caption)
        errorTextView.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.errorIcon, 0, 0, 0)
        ViewStyler.setCompoundDrawableTint(errorTextView, -3591910)
        setLabelFor(errorTextView.getId())
        addView(errorTextView)
        this.errorView = errorTextView
    }

    /**
     * The index passed to each option view is its position in field.options, counted before any
     * separators are added.
     */
    private fun addOptions() {
        var i = 0
        for (option in field.options) {
            val checkbox = createOptionView(i, option)
            i++
            if (this.horizontalLayout) {
                // The cast assumes the option view already carries margin-capable layout params;
                // in horizontal mode each option wraps its width with a 16dp end gap.
                val layoutParams = checkbox.getLayoutParams() as ViewGroup.MarginLayoutParams
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                layoutParams.setMarginEnd(DensityUtils.dpToPx(16))
                checkbox.setLayoutParams(layoutParams)
            }
            this.optionContainer.addView(checkbox)
            option.view = checkbox
            this.checkboxesByName.put(option.name, checkbox)
            checkbox.updateAccessibilityDescription()
            checkbox.addCheckedChangeListener({ buttonView, isChecked ->
                onOptionChecked(buttonView, isChecked)
            })
            // Separators go into this container, not the option row; in vertical mode those are
            // the same, so a separator follows every option, the last one included.
            setFiledOptionItemSeparator(option)
            this.checkbox = checkbox
        }
    }

    /**
     * Checking any option hides a visible error line; unchecking never shows it, and neither path
     * changes errorStatus or per-option error flags.
     */
    private fun onOptionChecked(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (this.errorView?.getVisibility() == VISIBLE) {
                updateErrorVisibility(false)
            }
        }
    }

    /**
     * The inner LinearLayout uses its default horizontal orientation, and because init calls this
     * before addOptions the row sits below the title.
     */
    private fun addOptionContainer() {
        val optionContainer = LinearLayout(getContext())
        addView(optionContainer)
        this.optionContainer = optionContainer
    }

    /**
     * Uses the message stored earlier: setErrorMessage("X") then setErrorStatus(true) flags
     * unchecked options and shows X; with no stored message, options are flagged but the error
     * line stays hidden.
     */
    override fun setErrorStatus(hasError: Boolean) {
        this.errorStatus = hasError
        applyErrorStatus(hasError, null, this.errorMessage)
    }

    override fun hasErrorStatus(): Boolean {
        return this.errorStatus
    }

    override fun setErrorMessage(message: String?) {
        this.errorMessage = message
    }

    // Marks the invalid options (all, or only the named one) and shows the message below the field
    private fun applyErrorStatus(hasError: Boolean, optionName: String?, msg: String? = null) {
        // A null or empty optionName selects all options; otherwise only options whose name
        // matches.
        val filledOptionViews: MutableList<FieldOption> =
            field.options.filterTo(ArrayList()) { optionName == null || optionName.isEmpty() || it.name == optionName }

        val mappedOptionViews: MutableList<CheckBoxFieldOptionView> = ArrayList<CheckBoxFieldOptionView>()
        for (option in filledOptionViews) {
            val optionView = option.view
            if (optionView is CheckBoxFieldOptionView) {
                mappedOptionViews.add(optionView)
            }
        }
        val uncheckedViews: MutableList<CheckBoxFieldOptionView> = ArrayList<CheckBoxFieldOptionView>()
        for (optionView in mappedOptionViews) {
            // Only unchecked options get the new status, so a checked option keeps whatever error
            // flag it had before.
            if (!optionView.isCheckedValue()) {
                uncheckedViews.add(optionView)
            }
        }

        for (optionView in uncheckedViews) {
            optionView.setErrorStatus(hasError)
        }

        this.errorView?.text = msg

        // The text is set before the visibility change, and it is shown only when there is both an
        // error and a message.
        updateErrorVisibility(hasError && msg != null)
    }

    private fun setFiledOptionItemSeparator(option: FieldOption) {
        // Reads the params of the option's own field, and is skipped in horizontal mode.
        if (option.field.params != null && option.field.params.contains("TDFieldOptionShowDividerBetweenItems")
            && !this.horizontalLayout
        ) {
            addView(createSeparator(getResources().getDimensionPixelSize(DimenRes.dividerBetweenItemsMargin)))
        }
    }

    private fun addTitle() {
        // When the title is blank or hidden, titleLabel stays null and later color and typography
        // updates skip it.
        if (!field.title.isNullOrBlank()) {
            val isHideTitle = field.params != null && field.params.contains("TDFieldOptionHideTitle")
            if (!isHideTitle) {
                val titleLabel = FormTextLabelTextView(this.activity)
                titleLabel.setText(field.title ?: "")
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.bottomMargin = titleLabel.getResources().getDimensionPixelSize(DimenRes.titleBottomMargin)
                titleLabel.setLayoutParams(params)
                titleLabel.setFormTextLabelAccessibilityDelegate(field)
                titleLabel.setTextColor(-11118761)

                ViewStyler.applyTypography(titleLabel, DefaultTypographyStyle.label)

                addView(titleLabel)
                this.titleLabel = titleLabel
            }
        }
    }

    /**
     * Runs first in init, so this divider becomes the container's first child; its bottom margin
     * uses the between-items dimension when that flag is also present.
     */
    private fun addBottomDivider() {
        if (field.params == null || !field.params.contains("TDFieldOptionHasBottomDivider")) {
            return
        }
        val isShowDividerBetweenItems = field.params != null && field.params.contains("TDFieldOptionShowDividerBetweenItems")
        val heightDimen = if (isShowDividerBetweenItems) DimenRes.dividerBetweenItemsMargin else DimenRes.bottomDividerMargin
        addView(createSeparator(getResources().getDimensionPixelSize(heightDimen)))
    }

    private fun updateErrorVisibility(show: Boolean) {
        // The delayed transition must start before the visibility change so the layout change
        // animates; the title color switches along with the error line.
        animateLayoutChange()
        this.errorView?.setVisibility(if (show) VISIBLE else GONE)
        this.titleLabel?.setTextColor(if (show) -3591910 else -11118761)
    }

    /**
     * Agreement fields need every option checked; optional fields always pass; otherwise at least
     * one option must be checked, so options a unchecked and b checked give true.
     */
    override fun isValid(): Boolean {
            if (this.agreementRequired) {
                return this.areAllOptionsValid()
            }
            val isOptional = this.field.params != null && this.field.params.contains("TDFieldOptionIsOptional")
            if (isOptional) {
                return true
            }
            for (option in checkboxesByName.values) {
                if (option.isCheckedState()) {
                    return true
                }
            }
            return false
        }

    fun areAllOptionsValid(): Boolean {
        // An agreement field with no options counts as accepted.
        if (checkboxesByName.isEmpty()) {
            return true
        }
        for (checkboxField in checkboxesByName.entries) {
            if (!checkboxField.value.isCheckedValue()) {
                return false
            }
        }
        return true
    }

    override fun getBottomMargin(): Int {
            // A single option with blank text gets no bottom margin; every other case uses the
            // shared field margin.
            if (this.field.options.size == 1) {
                val optionText = this.field.options.first().text
                if (optionText.isBlank()) {
                    return 0
                }
            }
            return getResources().getDimensionPixelSize(DimenRes.fieldBottomMargin)
        }

    /**
     * Returns null when the field passes; agreement fields pick a message by field name unless a
     * string is stored under the field's validation data key.
     */
    override fun getFieldErrorMessage(): String? {
            if (this.agreementRequired) {
                if (areAllOptionsValid()) return null
                // A validation message attached to the field takes precedence
                val errorMessage = AppUtils.getFieldData(this.field, "validation_error_string")
                if (errorMessage is String) {
                    return errorMessage
                }
                val agreementErrorMessage: String
                when (this.field.name) {
                    "terms_of_service", "termsAndConditions" -> agreementErrorMessage = ("Please confirm that you agree "
                            + Strings.localize("to the Terms and Conditions and Privacy Policy in order to continue."))

                    "sharing_phi_disclosure" -> agreementErrorMessage = ("Please confirm that you agree to Contoso Health's "
                            + Strings.localize("health information release policy in order to continue."))

                    else -> agreementErrorMessage = Strings.localize("Please accept the required agreements in order to continue.")
                }
                return agreementErrorMessage
            } else {
                val isOptional = this.field.params != null && this.field.params.contains("TDFieldOptionIsOptional")
                if (!isOptional && !this.isValid()) {
                    // For a field titled Topics this yields "Topics must have at least one
                    // selected item." after localization.
                    return Strings.localize("%s must have at least one selected item.", this.fieldTitle)
                }
            }
            return null
        }

    override fun getFieldValue(): Any? {
        // Array mode returns the texts of checked options in option order, for example [a] when
        // only a is checked.
        if (field.params != null && field.params.contains("TDFieldOptionReturnArray")) {
            val result: MutableList<String?> = ArrayList<String?>()
            for (option in field.options) {
                val optionView = option.view as? CheckBoxFieldOptionView

                if (optionView != null && optionView.isCheckedState()) {
                    result.add(option.text)
                }
            }
            return result
        }

        // Agreement fields with action data return {name: {agreement_id, accepted}}, with the id
        // as a string and acceptance read from the last option view; without action data they fall
        // through to the per-option map.
        if (field.params != null && field.params.contains("TDFieldOptionIsAgreement")) {
            val view = field.view
            if (view is FormCheckboxContainerView) {
                val info: MutableMap<String?, Any?> = HashMap<String?, Any?>()
                val action = field.action
                if (action != null && action.data != null) {
                    val data = action.data
                    val id = data.optInt("agreement_id")
                    info.put("agreement_id", id.toString())
                    info.put("accepted", view.checkbox?.isCheckedState() ?: false)
                    val output = mapOf(field.name to info)
                    return output
                }
            }
        }

        // Default shape maps each option name to a flag, so a checked and b unchecked give {a: Y,
        // b: N}, or YES and NO when the full-boolean flag is set.
        val result: MutableMap<String?, String?> = HashMap<String?, String?>()
        for (option in field.options) {
            val optionView = option.view as? CheckBoxFieldOptionView
            val checked = optionView != null && optionView.isCheckedState()

            var value = ""
            if (checked) {
                value = if (field.params != null && field.params.contains("TDFieldOptionReturnFullBool")) {
                    "YES"
                } else {
                    "Y"
                }
            } else {
                value = if (field.params != null && field.params.contains("TDFieldOptionReturnFullBool")) {
                    "NO"
                } else {
                    "N"
                }
            }
            result.put(option.name, value)
        }
        return result
    }

    override fun handleProperty(property: ChatProperty): Boolean {
        var uuid: String? = null

        // Returns true only when the property was applied; unknown types and unusable values
        // return false.
        when (property.type) {
            ChatProperty.PropertyType.CLEAR_INPUT -> {
                // Unchecks each checked option through its view, so the checked-change listeners
                // run for each one.
                for (option in checkboxesByName.values) {
                    if (option.isCheckedState()) {
                        option.setChecked(false)
                    }
                }
                return true
            }

            ChatProperty.PropertyType.IS_SELECTED -> {
                // Parsing is strict after lowercasing: "TRUE" gives true, while "yes" gives null
                // and the property is rejected.
                val selected = property.value?.lowercase(Locale.ROOT)?.toBooleanStrictOrNull() ?: return false

                val data = property.data
                if (data != null) {
                    if (data.has("fieldOptionName") && !data.isNull("fieldOptionName")) {
                        try {
                            uuid = data.getString("fieldOptionName")
                        } catch (updateException: Exception) {
                            FieldLog.warn(data, updateException.message)
                        }
                    }

                    // Without an option name this case applies nothing and ends with the final
                    // return false.
                    if (uuid != null) {
                        return setOptionChecked(selected, uuid)
                    }
                }
            }

            ChatProperty.PropertyType.IS_ERROR_STATUS -> {
                // The field is marked validated before the value is parsed, even when parsing then
                // rejects the property.
                ViewUtils.markValidated(this, true)
                val hasError = property.value?.lowercase(Locale.ROOT)?.toBooleanStrictOrNull() ?: return false

                val data = property.data
                if (data != null && data.has("fieldOptionName") && !data.isNull("fieldOptionName")) {
                    try {
                        uuid = data.getString("fieldOptionName")
                    } catch (updateException: Exception) {
                        FieldLog.warn(data, updateException.message)
                    }
                }

                // No message is passed, so the error text is cleared and hidden while unchecked
                // options are flagged; a missing option name targets all options.
                this.applyErrorStatus(hasError, uuid)
                return true
            }

            else -> {}
        }

        return false
    }

    /**
     * Re-applies the title typography and asks each option view to refresh itself, in option
     * order.
     */
    override fun refresh() {
        val titleLabel = this.titleLabel
        if (titleLabel != null) {
            ViewStyler.applyTypography(titleLabel, DefaultTypographyStyle.label)
        }
        for (entry in checkboxesByName.entries) {
            entry.value.refresh()
        }
    }

    override fun reset() { }

    /** Whether some option is checked. */
    open fun isFieldFilled(): Boolean = checkboxesByName.values.any { it.isCheckedState() }

    /**
     * Clears the flag on each option view that currently reports an error; the error line and
     * errorStatus are left unchanged.
     */
    open fun clearErrorStatuses(newSelection: CheckBoxFieldOptionView?) {
        val filledCheckboxViews: MutableList<CheckBoxFieldOptionView> = ArrayList<CheckBoxFieldOptionView>()
        for (option in field.options) {
            val optionView = option.view
            if (optionView is CheckBoxFieldOptionView) {
                filledCheckboxViews.add(optionView)
            }
        }
        val existingErrorViews: MutableList<CheckBoxFieldOptionView> = ArrayList<CheckBoxFieldOptionView>()
        for (optionView in filledCheckboxViews) {
            if (optionView.hasErrorStatus()) {
                existingErrorViews.add(optionView)
            }
        }

        for (optionView in existingErrorViews) {
            optionView.setErrorStatus(false)
        }
    }

    /**
     * Acts on the first option with this name that has a checkbox view, calling setChecked only
     * when the state would change; returns false when no such option exists.
     */
    fun setOptionChecked(checked: Boolean, optionName: String): Boolean {
        for (option in field.options) {
            if (option.name == optionName) {
                val optionView = option.view
                if (optionView is CheckBoxFieldOptionView) {
                    if (checked && !optionView.isCheckedState()) {
                        optionView.setChecked(true)
                    } else if (!checked && optionView.isCheckedState()) {
                        optionView.setChecked(false)
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Padding is applied again here because create applies it before the view is attached.
        ScreenFieldRenderer.Helper.applyFieldPadding(this.activity, field)
    }

    private fun animateLayoutChange() {
        // With no ancestor or parent available, the visibility change happens without animation.
        val sceneRoot = this.sceneRootForTransition
        if (sceneRoot != null) {
            TransitionManager.beginDelayedTransition(sceneRoot)
        }
    }

    private val sceneRootForTransition: ViewGroup?
        get() = sceneRootLazy.value

    /**
     * Values that are not maps are ignored, as are non-string keys and names that match no option.
     */
    override fun setFieldValue(value: Any) {
        if (value is Map<*, *>) {
            for (key in value.keys) {
                if (key is String) {
                    var checked = false
                    var optionName: String = key
                    if (value.get(key) is String) {
                        // A string counts as checked only when it equals the active true token:
                        // with the full-boolean flag off, {a: "YES"} leaves a unchecked.
                        checked = value.get(key) == (if (field.params != null && field.params.contains("TDFieldOptionReturnFullBool")) "YES" else "Y")
                    } else if (value.get(key) is Map<*, *>) {
                        val agreeData = value.get(key) as Map<*, *>
                        // A nested map is read as the agreement shape; a missing or non-boolean
                        // accepted entry unchecks the target option.
                        if (agreeData.get("accepted") is Boolean) {
                            checked = agreeData.get("accepted") as Boolean
                        }
                        // That shape is keyed by the field's name and reports the last option.
                        if (key == field.name && field.options.isNotEmpty()) optionName = field.options.last().name
                    }
                    this.setOptionChecked(checked, optionName)
                }
            }
        }
    }
}
