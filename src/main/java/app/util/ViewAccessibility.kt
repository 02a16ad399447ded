/*
 * Changes how screen readers see views. A delegate wrapper lets callers edit a view's node info,
 * and setButtonRole uses it to report the view as a button. focusAndAnnounce moves the reader's
 * focus to a view and reads its text out.
 */
package app.util

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/*
 * Accessibility helpers of views (Java callers: ViewAccessibilityKt).
 */

/**
 * Lets the block adjust the view's accessibility node each time it is built, after the delegate
 * the view already has (if any) filled it in.
 */
fun View.setAccessibilityBlock(block: (View, AccessibilityNodeInfoCompat) -> Unit) {
    // The current delegate is captured at the time of the call. Each call therefore wraps the
    // previous one, and all blocks run, oldest first.
    val previous = ViewCompat.getAccessibilityDelegate(this)
    ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            // The previous delegate, or the default one, fills in the node first, so the block's
            // changes win.
            if (previous != null) {
                previous.onInitializeAccessibilityNodeInfo(host, info)
            } else {
                super.onInitializeAccessibilityNodeInfo(host, info)
            }
            block(host, info)
        }
    })
}

/** Screen readers announce the view as a button. */
fun View.setButtonRole() {
    setAccessibilityBlock { _, info -> info.className = Button::class.java.name }
}

/** Moves the screen reader's focus to the view and reads its text out. */
fun View.focusAndAnnounce() {
    performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null)
    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    // The content description is read in preference to a TextView's text. A view with neither gets
    // focus but is not announced.
    val text = contentDescription ?: (this as? TextView)?.text
    if (!text.isNullOrEmpty()) {
        announceForAccessibility(text)
    }
}
