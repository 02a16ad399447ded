/*
 * Base helper for form-field views: during node setup it may report the view as a button and mark
 * heading options. Its content description is the first non-blank of the field's label, text and
 * name. Subclasses can pass isActionable to force button treatment when the field itself has no
 * action or click listener.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.attachment.AccessibilityConfig
import app.attachment.FieldLabels
import app.accessibility.AccessibilityHelper
import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import com.gardafen.members.sdk.data.FormField

/**
 * Accessibility helper for a view that presents a form field.
 */
open class FormFieldAccessibility<V : View>(accessibleView: V,
                                            protected val field: FormField?,
                                            protected val isActionable: () -> Boolean = { false })
    : AccessibilityHelper<V>(accessibleView, AccessibilityConfig.current(), { MembersSdk.isVoiceAssistantEnabled() && !MembersSdk.isInForeground }) {

    override fun onInitializeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeNodeInfo(host, info)
        // With a null field, the node keeps whatever the base helper set.
        field?.also { f ->
            // Actionable fields report the Button class name
            if ((f.action != null) || f.clickActionListener !=null || isActionable()) info.setClassName(Button::class.java.name)
            if (f.params?.contains("TDFieldOptionHeading") == true) {
                info.setHeading(true)
            }
        }
    }

    override fun getContentDescription(): String? {
        return field?.run {
            listOf(FieldLabels.label(this), text, name).firstOrNull { !it.isNullOrBlank() }
        }
    }

}
