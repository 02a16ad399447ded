/*
 * Describes a dropdown as its field label plus the current value, calling the selectedValue lambda
 * on each request so the announced value follows later selections.
 */
package app.accessibility

import app.attachment.AccessibilityConfig
import app.attachment.FieldLabels
import app.accessibility.AccessibilityHelper
import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DropDownSpinner

class DropDownAccessibility(dropDown: DropDownSpinner, private val field: FormField, private val selectedValue: () ->String?)
    : AccessibilityHelper<DropDownSpinner>(dropDown, AccessibilityConfig.current(), { MembersSdk.isVoiceAssistantEnabled() && !MembersSdk.isInForeground }) {

    override fun getValueDescription() = "Value %s".localized(selectedValue())

    override fun getContentDescription(): String {
        // A field without a label still gets the "Dropdown" prefix, with an empty string filled
        // in.
        val label = FieldLabels.label(field) ?: ""
        return "Dropdown %s".localized(label)
    }

    override fun getText() = field.text
}
