/*
 * Speaks a TextView inside a MessageRowView and takes expanded or collapsed state from the
 * parent's clickable flag, where clickable means collapsed. The condition passed to
 * TextButtonDelegate is true only while the parent is not clickable. Both overrides fall back to
 * the delegate's value when their own text is missing, and they return null when the result is
 * blank.
 */
package app.accessibility2

import android.widget.TextView
import app.accessibility.TextButtonDelegate
import com.gardafen.members.sdk.views.rows.MessageRowView
import res.IdRes
import app.text.StringUtils

class TextViewAccessibility(
  view: TextView,
  private val parentCellView: MessageRowView
) : TextButtonDelegate(
  view,
  { !parentCellView.clickable },
) {
  override fun getHint(): String? {
    val view: TextView = this.view
    var accessibilityText: String? = null
    // The checks run in order. A clickable parent always wins, then the details label, then a view
    // tagged "collapsible_link", and then any other text.
    if (parentCellView.clickable) {
      accessibilityText = translate("Double tap to expand.")
    } else if (view.getId() == IdRes.detailsLabel) {
      accessibilityText =
        translate("Swipe right for details.") + " " + translate("Double tap to collapse.")
    } else if (view.getTag() == "collapsible_link") {
      accessibilityText = translate("Double tap to activate.")
    } else {
      accessibilityText =
        translate("Swipe right for next.") + " " + translate("Double tap to collapse.")
    }

    if (accessibilityText == null || StringUtils.isBlank(
        accessibilityText!!
      )
    ) {
      accessibilityText = super.getHint()
    }

    return if (accessibilityText == null || StringUtils.isBlank(
        accessibilityText
      )
    ) null else accessibilityText
  }

  override fun getStateDescription(): String? {
    val view: TextView = this.view
    var accessibilityText: String? = null
    // When the parent is clickable, no state text is built here, so the delegate's state
    // description is used.
    if (!parentCellView.clickable) {
      if (view.getId() == IdRes.detailsLabel) {
        accessibilityText = view.getContentDescription()?.toString()
      } else {
        accessibilityText = view.getText()?.toString()
      }
    }

    if (accessibilityText == null || accessibilityText!!.length == 0) {
      accessibilityText = super.getStateDescription()
    }

    return if (accessibilityText == null || StringUtils.isBlank(
        accessibilityText
      )
    ) null else accessibilityText
  }
}
