/*
 * Builds spoken text for a view that holds one or more chat attachments, with an optional sender
 * and send time. getLabel joins the attachment text with the send time, and getDescription names
 * the sender. The two describe hooks are open, so subclasses can change how items read.
 */
package app.accessibility2

import app.accessibility.AccessibilityHelper
import android.view.View
import app.attachment.AccessibilityConfig
import chat.Attachment
import com.gardafen.members.sdk.GardafenSdk

open class AttachmentAccessibility(
  view: View,
  private val sender: String?,
  private val attachmentList: Array<Attachment>,
  private val sentAt: String?
) : AccessibilityHelper<View>(
  view,
  AccessibilityConfig.current(),
  { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground }
) {

  // A single attachment reads as its name and description. Two or more each get a 1-based number
  // and are joined by ". ". An empty array gives an empty string.
  private fun describeAttachments(): String {
    return when {
      attachmentList.size == 1 -> describeAttachmentItem(attachmentList.single())
      attachmentList.size > 1 -> attachmentList.mapIndexed { index, attachment ->
        describeIndexedAttachment(index, attachment)
      }.joinToString(". ")
      else -> ""
    }
  }

  private fun describeOpenAttachments(sender: String): String {
    return when {
      attachmentList.size == 1 -> translate("Open attachment from %s", sender)
      attachmentList.size > 1 -> translate("Open attachments from %s", sender)
      else -> ""
    }
  }

  override fun getLabel(): String? {
    val sb = StringBuilder()
    sb.append(describeAttachments())
    // When the send time is null, the label holds only the attachment text, with no trailing
    // separator.
    sentAt?.let { sb.append(". ").append(translate("sent at %s", sentAt)) }
    return sb.toString()
  }

  override fun getHint(): String? {
    return translate("Double tap to open attachment")
  }

  override fun getRoleName(): String? {
    return translate("button")
  }

  override fun getDescription(): String? {
    // A null sender gives no description at all, rather than an empty string.
    sender?.let { return describeOpenAttachments(sender) }
    return null
  }

  protected open fun describeIndexedAttachment(index: Int, item: Attachment): String {
    return translate("Attachment %s", index + 1) + " " + item.getDisplayName()
  }

  protected open fun describeAttachmentItem(item: Attachment): String {
    return item.getDisplayName() + ", " + item.getDescription()
  }
}
