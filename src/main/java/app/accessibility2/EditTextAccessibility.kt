/*
 * Describes an EditText with its typed text as the label and its hint as the description, each
 * turned to null when empty, under an "edit text" role.
 */
package app.accessibility2

import app.accessibility.AccessibilityHelper
import android.view.View
import android.widget.EditText
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk

class EditTextAccessibility(view: EditText) : AccessibilityHelper<EditText>(
  view,
  AccessibilityConfig.current(),
  { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground },

  ) {

  override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
    // The text and hint are cleared before the base call, so anything the base sets on the node
    // afterwards is kept and not wiped.
    info.setText(null)
    info.setHintText(null)
    super.onInitializeAccessibilityNodeInfo(host, info)
  }

  override fun getLabel(): String? {
    val text = this.view.text.toString()
    return if (text.isNotEmpty()) text else null
  }

  override fun getRoleName(): String? {
    return translate("edit text")
  }

  override fun getDescription(): String? {
    val text: String? = this.view.hint?.toString()
    return if (!text.isNullOrEmpty()) text else null
  }
}
