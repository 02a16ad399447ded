/*
 * Speaks the visible range of rows after every layout pass. When the voice assistant is on, it
 * also rewrites what list rows say on click and focus. onLayout builds the range from the adapter
 * count and the visible children. onRequestSendAccessibilityEvent sees each row event before
 * passing it on unchanged.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ListView
import app.util.Strings
import com.gardafen.members.sdk.GardafenSdk

class AnnouncingListView(context: Context) : ListView(context) {
    init {
        // Only the list itself is left out of accessibility; its rows still raise events that
        // reach onRequestSendAccessibilityEvent.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        var items = 0
        if (adapter != null) {
            items = adapter.count
        }
        if (items > 0) {
            val first = firstVisiblePosition + 1
            // Positions are 1-based. With firstVisiblePosition 4 and 6 children on screen, first
            // is 5 and last is 10, so 20 items give "Showing items 5 to 10 of 20".
            val last = first + childCount - 1
            // The single-item wording is chosen only when the top visible row is the final item.
            val text = if (items == first) {
                listOf(Strings.translate("Showing item"), first.toString(), Strings.translate("of"), items.toString())
            } else {
                listOf(
                    Strings.translate("Showing items"), first.toString(), Strings.translate("to"), last.toString(),
                    Strings.translate("of"), items.toString()
                )
            }
            val announcement = TextUtils.join(" ", text)
            announceForAccessibility(announcement)
        }

    }

    override fun onRequestSendAccessibilityEvent(child: View, event: AccessibilityEvent): Boolean {
        val text = event.text
        // Events pass through untouched when the assistant is off, the SDK reports foreground, or
        // the event carries no text.
        if (!GardafenSdk.isVoiceAssistantEnabled() || GardafenSdk.isInForeground || text.isEmpty()) {
            return super.onRequestSendAccessibilityEvent(child, event)
        }

        if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            val selectedText = String.format("%s %s", TextUtils.join(" ", text), Strings.translate("selected"))
            announceForAccessibility(selectedText)
        } else if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            val index = getPositionForView(child)
            if (index != INVALID_POSITION && adapter != null) {
                // A focused row reads its own text and then its 1-based position, so row index 2
                // of 7 ends with "3 of 7".
                child.contentDescription = TextUtils.join(" ", listOf(
                    TextUtils.join(" ", text), (index + 1).toString(), Strings.translate("of"), adapter.count.toString()))
            }
        }
        return super.onRequestSendAccessibilityEvent(child, event)
    }
}
