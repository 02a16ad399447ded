/*
 * Looks up the field data first and the view's own message second.
 */
package app.form.support

import app.attachment.AppUtils
import com.gardafen.members.sdk.views.FormFieldView

/** The messages of invalid form fields. */
object ErrorMessages {
    /**
     * The message an invalid field shows: the validation message its field data carries
     * ("validation_error_string"), else the one the view gives; null leaves the caller's generic one.
     */
    @JvmStatic
    fun forField(view: FormFieldView): String? {
        // Only a non-empty string counts. An empty or non-string value falls through to the view's
        // message, and an empty view message also gives null.
        val attached = view.field?.let { AppUtils.getFieldData(it, "validation_error_string") }
        if (attached is String && attached.isNotEmpty()) {
            return attached
        }
        return view.fieldErrorMessage?.takeIf { it.isNotEmpty() }
    }
}
