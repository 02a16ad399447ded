/*
 * Adds a menu row's visible badge text to the description its parent class builds and hides the
 * row's divider from accessibility. It is active whatever the voice assistant's state.
 */
package app.accessibility

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField

/**
 * The delegate of a menu button row: announced as a button named by its field, followed by the text
 * of its new-message badge while the badge shows. The divider line is left out of accessibility.
 */
class FieldAccessibilityDelegate(view: View, field: FormField?, private val badge: TextView?, divider: View?) :
    FormFieldAccessibility<View>(view, field, { true }) {

    init {
        // Set once here, so the divider never becomes a stop of its own for the screen reader.
        divider?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun getContentDescription(): String? {
        val badgeText = badge?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()?.takeIf { it.isNotBlank() }
        val parts = listOfNotNull(super.getContentDescription(), badgeText)
        // Example: "Messages" and a visible badge "3" give "Messages, 3"; a hidden or blank badge
        // leaves the parent's text as it is.
        return if (parts.isEmpty()) null else parts.joinToString(", ")
    }
}
