/*
 * Derives hint and helper text for form field widgets from a FormField's params or JSON config,
 * and toggles password masking on an EditText together with its toggle icon. Both getters return
 * null when no rule matches. showPassword and hidePassword mirror each other: each saves the
 * selection, swaps the transformation method and icon, restores the selection, then rewrites the
 * accessibility description.
 */
package app.form.support

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.attachment.FieldLabels
import app.text.StringUtils
import app.ui.R
import app.util.Strings
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField

/**
 * Helper-text, placeholder and password-reveal behaviour for form field widgets.
 * The two password helpers mutate the supplied views directly.
 */
object FieldTextHelper {

    /**
     * Returns the configured helper text of [tdField], or a format hint derived from its params.
     */
    fun getHelperText(tdField: FormField, context: Context): String? {
        // A non-empty helperText from the field's JSON overrides every param-derived hint; a null
        // or empty value falls through to the param checks.
        val jsonHelperText = FieldLabels.getFieldJson(tdField)?.optString("helperText")
        if (!jsonHelperText.isNullOrEmpty()) return jsonHelperText

        var helperTextStr: String? = null
        // Branches are tried in order, so a field with both the date-of-birth and phone params
        // gets the date hint; a field matching no branch returns null.
        if (tdField.params?.contains("TDFieldOptionDateOfBirth") == true) {
            helperTextStr =
                if (tdField.params?.contains("TDFieldOptionInternationalFormat") == true) {
                    Strings.localized("DD / MM / YYYY")
                } else {
                    Strings.localized("MM / DD / YYYY")
                }
        } else if (tdField.params?.contains("TDFieldOptionPhoneNumber") == true &&
            tdField.params?.contains("TDFieldOptionPhoneInternationalFormat") != true
        ) {
            // Reached only for phone fields without the international-format param; the colour
            // becomes 0 when GardafenSdk.loadStatusBarHeight() returns true.
            var textColor = ContextCompat.getColor(context, R.color.phone_mask_digits)
            if (GardafenSdk.loadStatusBarHeight()) {
                textColor = 0
            }
            val builder = SpannableStringBuilder("(000) 000-0000")
            with(builder) {
                // Ranges index into "(000) 000-0000": 1..4 covers the area-code digits inside the
                // parentheses, 6..9 the next three digits, 10..14 the last four.
                setSpan(ForegroundColorSpan(textColor), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(textColor), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(textColor), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            helperTextStr = builder.toString()
        } else if (tdField.params?.contains("TDFieldOptionMonth") == true) {
            helperTextStr = Strings.localized("MM")
        } else if (tdField.params?.contains("TDFieldOptionYear") == true) {
            helperTextStr = Strings.localized("YYYY")
        }
        return helperTextStr
    }

    /**
     * Returns the field's own placeholder, or a format placeholder when it has none.
     */
    fun getPlaceholder(field: FormField): String? {
        var placeholder: String? = null
        if (field.placeholder == null || StringUtils.isBlank(field.placeholder)) {
            // The inner isNullOrEmpty checks mean that a placeholder which counts as blank yet
            // still has characters yields null rather than a format default.
            if (field.params?.contains("TDFieldOptionCreditCardExpDate") == true &&
                field.placeholder.isNullOrEmpty()
            ) {
                placeholder = "MM/YY"
            } else if (field.params?.contains("TDFieldOptionPhoneNumber") == true &&
                field.placeholder.isNullOrEmpty()
            ) {
                // The expiry-date branch is checked first, so a field with both params gets
                // "MM/YY".
                placeholder = "(         )           -            "
            }
        } else {
            placeholder = field.placeholder
        }
        return placeholder
    }

    /**
     * Reveals the typed password, keeping the current selection.
     */
    fun showPassword(textInputView: EditText, closeButton: ImageView) {
        // Selection is saved before the transformation method is swapped and restored afterwards,
        // since the swap can move the cursor.
        val start = textInputView.selectionStart
        val end = textInputView.selectionEnd
        val contentDescription = Strings.localizedDescription("Hide/Show password.")
        textInputView.transformationMethod = null
        val visibilityDescription = Strings.localizedDescription(" Text currently visible.")
        closeButton.setImageResource(R.drawable.ic_password_visible)
        textInputView.setSelection(start, end)
        // Toggle label, visibility state and activation prompt are localized separately and joined
        // in that order.
        val contentDescriptionWithVisibilityState =
            contentDescription + visibilityDescription + " " + Strings.localizedDescription("Double tap to activate.")
        closeButton.contentDescription = contentDescriptionWithVisibilityState
    }

    /**
     * Masks the typed password, keeping the current selection.
     */
    fun hidePassword(textInputView: EditText, closeButton: ImageView) {
        val start = textInputView.selectionStart
        val end = textInputView.selectionEnd
        val contentDescription = Strings.localizedDescription("Show/Hide password.")
        // Each call installs a fresh PasswordTransformationMethod, and the two calls may alternate
        // in any order because each one fully sets the field and icon state.
        textInputView.transformationMethod = PasswordTransformationMethod()
        val visibilityDescription = Strings.localizedDescription(" Text currently hidden.")
        closeButton.setImageResource(R.drawable.ic_password_hidden)
        textInputView.setSelection(start, end)
        val contentDescriptionWithVisibilityState =
            contentDescription + visibilityDescription + " " + Strings.localizedDescription("Double tap to activate.")
        closeButton.contentDescription = contentDescriptionWithVisibilityState
    }
}
