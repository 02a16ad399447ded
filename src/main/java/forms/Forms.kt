/*
 * Holds checks shared by the form field views.
 */
package forms

import android.view.View
import app.attachment.TdLog
import com.gardafen.members.sdk.data.FormField

/** Checks shared by the form field views. */
object Forms {
    /**
     * Ties [field] to its [view] (when the field has no view yet) and logs a field without a name,
     * whose value cannot be sent with the form.
     */
    @JvmStatic
    fun checkField(view: View, field: FormField) {
        // An existing view is kept, so the first view checked for a field stays bound to it.
        if (field.view == null) {
            field.view = view
        }
        // A missing name is only logged; the view still works.
        if (field.name.isNullOrEmpty()) {
            TdLog.warn(this, "Form field of type ${field.type} has no name; its value is not sent")
        }
    }
}
