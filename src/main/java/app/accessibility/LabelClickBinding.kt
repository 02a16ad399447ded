/*
 * Sets a text label's hint and role from its field. The button check runs on every node build, so
 * an action or click listener attached later is announced.
 */
package app.accessibility

import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.members.sdk.data.FormField

/**
 * Accessibility for a text label: it reads as a button when its field has an action or click
 * listener (or [isActionable] says so), and points to the links menu when the label holds links.
 */
class LabelClickBinding @JvmOverloads constructor(
    label: FormTextLabelTextView,
    field: FormField?,
    isActionable: () -> Boolean = { false }
) : FormFieldAccessibility<FormTextLabelTextView>(label, field, isActionable) {

    private fun isButton(): Boolean =
        field?.action != null || field?.clickActionListener != null || isActionable()

    // The button hint takes precedence, so a label that is actionable and also holds links never
    // mentions the links menu.
    override fun getHint(): String? = when {
        isButton() -> "Double tap to activate.".localized()
        view.hasLinks() -> "Double tap and hold for links menu".localized()
        else -> null
    }

    override fun getRoleDescription(): String? = if (isButton()) "button".localized() else null
}
