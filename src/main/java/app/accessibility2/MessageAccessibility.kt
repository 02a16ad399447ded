/*
 * Describes a chat message bubble. The description gives the sender and body, the label gives the
 * send time, and the hint depends on how many actions the message has. sentAt is the only mutable
 * field, and both updateTimestamp and setSentAt replace it.
 */
package app.accessibility2

import app.accessibility.AccessibilityHelper
import android.view.View
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk

open class MessageAccessibility @JvmOverloads constructor(
  view: View,
  private val body: String?,
  private val sender: String?,
  private val actionCount: Int = 0,
  private var sentAt: String?
) : AccessibilityHelper<View>(
  view,
  AccessibilityConfig.current(),
  { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground }
) {
  /** The time the message was sent, as shown on the bubble. */
  fun updateTimestamp(time: String?) {
    sentAt = time
  }

  override fun getLabel(): String? {
    // The var is copied to a local, so the null check and the later use see the same value.
    val sentAt1 = sentAt
    return if (sentAt1 != null) translate("sent at %s", sentAt1) else null
  }

  override fun getHint(): String? {
    return if (actionCount == 1) {
      translate("Swipe right to navigate action")
    } else if (actionCount > 1) {
      translate("Swipe right to navigate actions")
    } else {
      null
    }
  }

  override fun getDescription(): String? {
    val sb = StringBuilder()
    // A sender "S" with a body "Hi" gives "S. Hi". When both are null, the format argument is an
    // empty string.
    if (sender != null) sb.append(sender).append(". ")
    if (body != null) sb.append(body)

    val description = sb.toString()
    return translate("Message from %s", description)
  }

  fun setSentAt(sentAt: String?) {
    this.sentAt = sentAt
  }
}
