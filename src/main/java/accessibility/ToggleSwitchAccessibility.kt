/*
 * Builds a delegate that reports a toggle as a checkable platform switch, with its checked flag
 * and a localized "selected" or "not selected" state. Every value is read from the toggle when the
 * node is built, so the announcement follows the toggle's current state without registering the
 * delegate again.
 */
package accessibility

import android.view.View
import android.widget.Switch
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.ToggleSwitch
import localization.localizedString

/**
 * The delegate of a toggle on its own (a switch field uses the class of this name with its field
 * and label): the toggle is announced as a checkable switch in its checked state.
 */
fun SwitchAccessibilityDelegate(tdSwitch: ToggleSwitch): AccessibilityDelegateCompat =
    object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Reporting the Switch class name makes the screen reader use its switch role for this
            // custom view.
            info.className = Switch::class.java.name
            info.isCheckable = true
            info.setChecked(tdSwitch.isChecked)
            info.stateDescription = localizedString(if (tdSwitch.isChecked) "selected" else "not selected")
        }
    }
