/*
 * Supplies spoken hint, state and value text for one calendar day cell, reading selection from the
 * cell each time it is asked. The base helper gets the cell, the current config and a condition
 * that holds only while the SDK's voice-assistant flag is set and its isInForeground flag is not.
 */
package app.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.attachment.AccessibilityConfig
import app.accessibility.AccessibilityHelper
import com.squareup.timessquare.CalendarCellView
import com.gardafen.members.sdk.GardafenSdk as MembersSdk

class CalendarCellAccessibility(cellView: CalendarCellView, private val formattedDate: String)
    : AccessibilityHelper<CalendarCellView>(cellView, AccessibilityConfig.current(), { MembersSdk.isVoiceAssistantEnabled() && !MembersSdk.isInForeground }) {

    private val cell = cellView

    override fun getHint(): String? {
        return StringBuilder().apply {
            // The select prompt appears only when cell.isSelectable() is true and the cell is not already
            // selected; the swipe prompt always follows.
            if (cell.isSelectable() && !cell.isSelected) append("Double tap to select. ")
            append("Swipe right to continue")
        }.toString()
    }

    override fun getStateDescription(): String? {
        return if (cell.isSelected) "Selected.".localized() else null
    }

    override fun customizeNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.customizeNodeInfo(host, info)
        // The node reports not selected even when the cell is selected, so selection is announced
        // only through the "Selected." text from getStateDescription.
        info.setSelected(false)
    }

    override fun getValueDescription(): String? {
        return formattedDate
    }
}
