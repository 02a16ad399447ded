/*
 * Decides which of the current screen's form fields are in error and sets their error state.
 * getInvalidFields expands every screen field and keeps one field per group name or per field
 * name. For each kept field it either reads the current error status, or runs the expiry and
 * password checks and then falls back to the field's own validity. Field views come from the
 * shared ViewControllerDataProvider, and the username check can also read the current request's
 * parameters.
 */
package app.viewcontroller

import android.view.View
import app.attachment.AppUtils
import app.attachment.ErrorAwareField
import app.attachment.FieldLabels
import app.attachment.IErrorHandler
import app.json.JsonDeserializerRegistry
import app.util.LayoutParamsHelper
import app.util.Strings
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView as FormTextFieldContainer
import org.json.JSONObject
import java.util.Calendar

/**
 * Handles form field validation and error state management,
 * including password rules, expiry date checks, and field grouping.
 */
class FormValidator(private val vcDataProvider: ViewControllerDataProvider) {

    companion object {
        /**
         * Reads the field's groupName property. A JSONObject value is passed to the registry as a
         * String; when that yields null, the value stays a JSONObject and the result is null. So a
         * group comes only from a plain String property or from a deserialized one.
         */
        private fun getFieldGroupName(field: FormField): String? {
            val fieldGroupName = AppUtils.getFieldProperty(field, "groupName")

            val groupNameString: String?
            if (fieldGroupName is JSONObject) {
                val groupNameFromJson = JsonDeserializerRegistry.from<String>(
                    fromJsonObject = fieldGroupName
                )
                groupNameString = if (groupNameFromJson != null) groupNameFromJson as String?
                else fieldGroupName as? String
            } else {
                groupNameString = fieldGroupName as? String
            }

            return groupNameString
        }

        /**
         * Texts passed to Strings.text to build the error messages for the two password checks.
         */
        object PasswordValidation {
            const val NOT_MATCHING = "Password Confirmation does not match Password."
            const val MATCHING_USERNAME = "Password cannot contain the word your username"
        }
    }

    private val currentRequest get() = vcDataProvider.request

    /**
     * Flags a month only when the paired year field holds the current year and the month is
     * earlier. Calendar.MONTH counts from 0, hence the +1. Example: in the current year with today
     * in month 5, an input of 4 is expired and 5 passes. Any other year returns null here, which
     * leaves past years to validateExpiryYear. Returns null if either view is not a
     * FormTextFieldContainer.
     */
    private fun validateExpiryMonth(field: FormField, yearField: View?): String? {
        val monthView = field.view as? FormTextFieldContainer ?: return null
        val yearView = yearField as? FormTextFieldContainer ?: return null

        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val inputMonth = AppUtils.toInt(monthView.fieldValue)

        return if (AppUtils.toInt(yearView.fieldValue) == currentYear
            && inputMonth < currentMonth
        ) {
            Strings.text("Your credit card is expired.")
        } else null
    }

    /**
     * Accepts years from the current year through ten years ahead. With current year Y, Y-1 is
     * expired, Y and Y+10 pass, and Y+11 is invalid.
     */
    private fun validateExpiryYear(field: FormField): String? {
        val yearView = field.view as? FormTextFieldContainer ?: return null

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val inputYear = AppUtils.toInt(yearView.fieldValue)

        return when {
            inputYear < currentYear -> Strings.text("Your credit card is expired.")
            inputYear > (currentYear + 10) -> Strings.text("Expiration year is invalid.")
            else -> null
        }
    }

    /**
     * The password is looked up in screenData.fields, not in the expanded list. When neither view
     * is a FormTextFieldContainer, both texts are null, they compare equal, and no error results.
     */
    private fun validatePasswordConfirmation(field: FormField): String? {
        val passwordField = FormField.getFieldByName(vcDataProvider.screenData.fields, "password")
        val passwordView = (passwordField?.view as? FormTextFieldContainer)?.text
        val passwordConfirmationView = (field.view as? FormTextFieldContainer)?.text

        return if (passwordView != passwordConfirmationView)
            Strings.text(PasswordValidation.NOT_MATCHING)
        else null
    }

    /**
     * Runs only when the screen has a password_confirmation view. The username comes from the
     * username view if one exists, otherwise from the request's username parameter. The test is a
     * case-sensitive substring match: password bob123 with username bob gives the error, while an
     * empty password or username never does.
     */
    private fun validatePasswordNotUsername(field: FormField): String? {
        if (!vcDataProvider.fieldViews.containsKey("password_confirmation")) return null

        val passwordText = (field.view as? FormTextFieldContainer)?.text
        var usernameText: String? = null

        if (vcDataProvider.fieldViews.containsKey("username")) {
            usernameText = (vcDataProvider.fieldViews["username"] as? FormTextFieldContainer)?.text
        } else if (currentRequest?.params?.containsKey("username") == true) {
            try {
                usernameText = currentRequest?.params?.get("username") as? String
            } catch (ignored: Exception) {
            }
        }

        return if (!passwordText.isNullOrEmpty()
            && !usernameText.isNullOrEmpty()
            && passwordText.contains(usernameText)
        ) {
            Strings.text(PasswordValidation.MATCHING_USERNAME)
        } else null
    }

    /**
     * Returns a list of invalid FormFields
     */
    fun getInvalidFields(): List<FormField> {
        val invalidFields: MutableList<FormField> = ArrayList()

        // Keyed by group name or field name. Putting a value under an existing key keeps that
        // key's first position, so iteration follows the order in which each key first appeared.
        val filteredFields: MutableMap<String, FormField> = LinkedHashMap()
        val expandedFields: MutableList<FormField> = ArrayList()

        for (field in vcDataProvider.screenData.fields) {
            expandedFields.addAll(FieldLabels.expandFields(field))
        }

        for (field in expandedFields) {
            val view = field.view
            val groupName = getFieldGroupName(field)

            if (!groupName.isNullOrEmpty()) {
                val groupedField = filteredFields[groupName]
                val groupedView = groupedField?.view

                // A grouped field is only replaced by one in error when the kept one is not
                val replaceGrouped = groupedView is IErrorHandler && !groupedView.isErrorStatus
                        && view is IErrorHandler && view.isErrorStatus

                if (groupedField == null || replaceGrouped) {
                    filteredFields[groupName] = field
                }
            } else {
                // Ungrouped fields sharing a name overwrite each other, so the last one wins.
                filteredFields[field.name] = field
            }
        }

        // Only fields whose view is an IErrorHandler go further; no other field can be reported
        // invalid.
        val errorAwareFields: MutableMap<String, FormField?> = LinkedHashMap()
        for ((key, value) in filteredFields) {
            if (value?.view is IErrorHandler) {
                errorAwareFields[key] = value
            }
        }

        for (field in errorAwareFields.values.filterNotNull()) {
            val errorAwareField = field.view as? IErrorHandler ?: continue
            val fieldView: View = field.view as View

            // These fields are not re-validated, only their current error status counts
            if (LayoutParamsHelper.isLaidOut(fieldView)) {
                if (errorAwareField.isErrorStatus) {
                    invalidFields.add(field)
                }
            } else if (errorAwareField is ErrorAwareField) {
                var error: String? = null

                // A message from these checks takes priority and is used even when the field's own
                // validation passes.
                when (field.name) {
                    "password_confirmation" -> error = validatePasswordConfirmation(field)
                    "billing.exp_month" -> error = validateExpiryMonth(
                        field, vcDataProvider.fieldViews["billing.exp_year"]
                    )
                    "exp_month" -> error = validateExpiryMonth(
                        field, vcDataProvider.fieldViews["exp_year"]
                    )
                    "exp_year", "billing.exp_year" -> error = validateExpiryYear(field)
                    "cc_info.exp_month" -> error = validateExpiryMonth(
                        field, vcDataProvider.fieldViews["cc_info.exp_year"]
                    )
                    "cc_info.exp_year" -> error = validateExpiryYear(field)
                    "password" -> error = validatePasswordNotUsername(field)
                }

                // The field's own message is used only when no named check produced one.
                if (!errorAwareField.isValid && error.isNullOrEmpty()) {
                    error = errorAwareField.fieldErrorMessage
                }

                // Clears any error status left from an earlier call and leaves the field out of
                // the result.
                if (errorAwareField.isValid && error.isNullOrEmpty()) {
                    errorAwareField.setErrorStatus(false)
                    continue
                }

                // Reached when a named check failed or the field is not valid. The message can be
                // null when the field supplies none, but the field is still marked and returned.
                errorAwareField.setErrorMessage(error)
                errorAwareField.setErrorStatus(true)

                invalidFields.add(field)
            }
        }
        return invalidFields
    }
}
