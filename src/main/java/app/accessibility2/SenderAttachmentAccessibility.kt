/*
 * Changes only how a single attachment reads: its name, senderName and file extension replace the
 * name and description. Numbered items and all other text still come from AttachmentAccessibility.
 */
package app.accessibility2

import android.view.View
import chat.Attachment

class SenderAttachmentAccessibility(
  view: View,
  sender: String?,
  private val senderName: String?,
  attachmentList: Array<Attachment>,
  sentAt: String?
) : AttachmentAccessibility(view, sender, attachmentList, sentAt) {

  override fun describeAttachmentItem(item: Attachment): String {
    return item.getDisplayName() + ", " + senderName + ", " + item.attachmentExtension
  }
}
