/*
 * Builds a delegate that makes a screen reader announce a form field's text input as an edit box,
 * with the field's name as its hint. The name is looked up again on every node build, so a later
 * change to the field or the title is picked up.
 */
package accessibility

import android.view.View
import android.widget.EditText
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView

/**
 * The delegate of the text input of a form field container (the class of this name serves the other
 * field views): the input is announced as an edit box named by the field's accessibility label, else
 * by the container's title.
 */
fun FieldAccessibilityDelegate(container: FormFieldView, editText: EditText, field: FormField?): AccessibilityDelegateCompat =
    object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.setClassName(EditText::class.java.name)
            // The field's own label is used only when it is not blank; otherwise the container's
            // title is used, then the input's own hint.
            val label = field?.accessibilityLabel?.takeIf { it.isNotBlank() }
                ?: container.titleView?.text?.toString()
                ?: editText.hint?.toString()
            if (!label.isNullOrBlank()) {
                info.setHintText(label)
            }
        }
    }
