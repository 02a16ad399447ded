/*
 * Supplies accessibility text for a ChatActionView to the AccessibilityHelper base. The
 * description joins the title and action texts, and the hint and role are fixed phrases passed
 * through translate.
 */
package app.accessibility2

import app.accessibility.AccessibilityHelper
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.chat.ChatActionView

class ActionMessageAccessibility(view: ChatActionView) : AccessibilityHelper<ChatActionView>(
  view,
  AccessibilityConfig.current(),
  { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground },
) {
  // A title of "Pay" and an action of "Open" give "Pay. Open".
  override fun getDescription(): String? {
    return this.view.titleTextView.getText().toString() + ". " + this.view.actionTextView.getText()
      .toString()
  }

  override fun getHint(): String? {
    return translate("Double tap to activate.")
  }

  override fun getRoleName(): String? {
    return translate("button")
  }
}
