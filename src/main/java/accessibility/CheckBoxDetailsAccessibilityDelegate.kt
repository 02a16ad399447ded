/*
 * Checkbox delegate for cells that have details; it adds a swipe hint after the inherited one.
 */
package accessibility

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.MultiValueFormField

class CheckBoxDetailsAccessibilityDelegate(view: MultiValueFormField, field: FormField?, label: TextView, checkButton: View)
    : CheckBoxAccessibilityDelegate(view, field, label, checkButton) {

    override fun getHint(): String? {
        // The base hint is the activation text from FieldAccessibilityDelegate, joined to the
        // swipe text by one space.
        return super.getHint() + " " + localize("Swipe right for details.")
    }
}
