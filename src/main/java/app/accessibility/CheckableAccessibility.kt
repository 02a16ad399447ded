/*
 * Builds the spoken state of a checkbox or radio option by filling the label's %@ slot with the
 * checked state and, when the field has several options, the option's position. The hint depends
 * on whether the view is enabled, and the role depends on the mode.
 */
package app.accessibility

import app.attachment.AccessibilityConfig
import app.accessibility.AccessibilityHelper
import app.util.Strings
import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.views.CheckBoxFieldOptionView
import com.gardafen.members.sdk.views.CheckBoxFieldOptionView.CheckboxMode

/**
 * Accessibility helper for a checkbox or radio button option. Its state is read from the option's
 * accessibility label, or else from its text and description.
 */
class CheckableAccessibility(view: CheckBoxFieldOptionView,
                             private val mode: CheckboxMode,
                             private val fieldOption: FieldOption,
                             private val index: Int)
    : AccessibilityHelper<CheckBoxFieldOptionView>(view, AccessibilityConfig.current(), { MembersSdk.isVoiceAssistantEnabled() && !MembersSdk.isInForeground }) {

    override fun getHint(): String? {
        return if (accessibleView.isEnabled) "Double tap to activate.".localized() else "Not active.".localized()
    }

    override fun getRoleDescription(): String {
        return when (mode) {
            CheckboxMode.MODE_CHECKBOX -> "checkbox"
            CheckboxMode.MODE_RADIOBUTTON -> "radio button"
        }.localized()
    }

    override fun getStateDescription(): String? {
        // "%@" marks where the checked state and position are inserted
        val label = fieldOption.accessibilityLabel?.takeIf { i -> i.isNotEmpty() }
                ?: arrayOf(fieldOption.text, fieldOption.description, "%@").filter { it.isNotEmpty() }.joinToString(", ")
        // Read into a local first, because the next line declares a local of the same name that
        // shadows this property.
        val state = checkedState
        val checkedState = getPositionDescription()?.let { d -> "$state, $d" } ?: state
        // Example: text "Yes", an empty description, no label, index 1 of three options, checked:
        // the label "Yes, %@" becomes "Yes, Checked., 1 of 3" when the strings are left
        // untranslated. A label without %@ is returned unchanged.
        return label.replace("%@", checkedState)
    }

    private fun getPositionDescription(): String? {
        return fieldOption.field?.options?.takeIf { it.size > 1 }?.let { "%s of %s".localized(index, it.size) }
    }

    private val checkedState: String
        get() = Strings.translate(if (accessibleView.isCheckedState()) "Checked." else "Not checked.")

}
