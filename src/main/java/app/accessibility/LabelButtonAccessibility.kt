/*
 * Presents a call-to-action field view as a button whose spoken description joins a call or fax
 * prefix with the field's label, falling back to the label view's text. Accessibility events for
 * the host are filled from the label view, and the helper treats the view as enabled exactly when
 * isEnabled is true.
 */
package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.attachment.FieldLabels
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CtaFieldView

class LabelButtonAccessibility(view: CtaFieldView, field: FormField?, private val label: TextView) : FormFieldAccessibility<CtaFieldView>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onInitializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeNodeInfo(host, info)
        info.setClassName(Button::class.java.name)
    }

    override fun getHint(): String? = if (field?.action?.type == "alert") "Dimmed".localized() else "Double tap to activate".localized()

    override fun getContentDescription(): String? {
        val labelText = field?.let { FieldLabels.label(it) } ?: label.text?.toString()
        val buttonType = field?.params?.let {
            when {
                it.contains("TDFieldOptionButtonCall") -> "Call number".localized()
                it.contains("TDFieldOptionButtonFax") -> "Fax number".localized()
                else -> ""
            }
        } ?: ""
        // Example: a TDFieldOptionButtonCall field labelled "Help" yields the localized "Call
        // number" then " \n Help". A blank label yields null, which drops the prefix as well.
        return if (labelText == null || labelText.isBlank()) null else "$buttonType \n $labelText"
    }

    override fun getRoleDescription(): String? = "button".localized()

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        label.onPopulateAccessibilityEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        onPopulateAccessibilityEvent(host, event)
        // After the event is filled from the label, false reports that population is not complete,
        // under the View accessibility delegate contract.
        return false
    }

    override fun CtaFieldView.isViewEnabled() = isEnabled
}
