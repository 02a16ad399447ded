/*
 * Makes a TableRow read as an expandable row and treats the view's clickable flag as its collapsed
 * state. A clickable row is collapsed, and a non-clickable row is expanded. The label comes from
 * the row data, while the hint and state follow the flag. Clickable rows are also reported under
 * Button's class name.
 */
package app.accessibility2

import app.accessibility.AccessibilityHelper
import android.text.Spannable
import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.attachment.AccessibilityConfig
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.rows.TableRow
import app.list.ListItem
import app.text.StringUtils

class RowAccessibility(
  view: TableRow,
  private val rowData: ListItem
) : AccessibilityHelper<TableRow>(
  view,
  AccessibilityConfig.current(),
  { GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground }
) {
  override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
    super.onInitializeAccessibilityNodeInfo(host, info)
    if (this.view.clickable) {
      // Only clickable, collapsed rows take Button's class name. Expanded rows keep whatever the
      // base set.
      info.setClassName(Button::class.qualifiedName)
    }
  }

  override fun getLabel(): String? {
    return rowData.nameLabel + ". " + rowData.subLabel
  }

  override fun getHint(): String? {
    // A clickable row hints "expand". A non-clickable row hints "collapse", and adds the swipe
    // phrase when subLabelLower is not blank.
    var action = if (this.view.clickable) "expand" else "collapse"
    if (!this.view.clickable) {
      val subLabelLower: Spannable = rowData.subLabelLower
      if (!StringUtils.isBlank(subLabelLower)) action += ". Swipe right for details"
    }

    val accessibilityText: String? = translate("Double tap to  $action")
    return if (accessibilityText == null || StringUtils.isBlank(
        accessibilityText
      )
    ) null else accessibilityText
  }

  override fun getStateDescription(): String? {
    return if (this.view.clickable) translate("Collapsed") else translate("Expanded")
  }

  override fun getRoleName(): String? {
    return translate("row")
  }

  // Returns true when the row is expanded, that is, when it is not clickable.
  override fun TableRow.isExpanded(): Boolean {
    return !this.clickable
  }
}
