/*
 * A platform delegate, not the compat one, that rewrites the node after the default fill, so the
 * view's own description is read without an added role or hint.
 */
package app.attachment

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * For a view whose content description already says what it is and what a double tap does: the
 * node is reported as a plain view with no hint, so the screen reader does not add a role or hint
 * of its own to that text.
 */
class AccessibilityFilterDelegate : View.AccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = View::class.java.name
        info.hintText = null
    }
}
