/*
 * Gives the remove button of a repeated form row a spoken name built from the row's current value,
 * plus a button role and an activation hint, all localized through the shared config. It changes
 * what is spoken only while the SDK reports a voice assistant as enabled.
 */
package accessibility

import android.view.View
import app.accessibility.AccessibilityHelper
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Reads the remove button of a repeated form row as "Remove <row value>", a button.
 */
class RemoveButtonAccessibilityDelegate(
    removeButton: View,
    private val field: FormFieldView,
    private val removeText: String,
    private val removeField: FormField
) : AccessibilityHelper<View>(removeButton, AccessibilityConfig.current(), { GardafenSdk.isVoiceAssistantEnabled() }) {

    // The row's current value is read each time, so the label follows edits made after the button
    // was created; without a value the button reads as its own title.
    override fun getLabel(): String? {
        val value = field.text
        // Example: removeText "Remove" and value "Spouse" read as "Remove Spouse"; a blank value
        // falls back to the field's title, then to removeText.
        return if (value.isNullOrBlank()) removeField.title ?: removeText else "$removeText $value"
    }

    override fun getRoleName(): String? = "button".localized()

    override fun getHint(): String? = "Double tap to activate.".localized()
}
