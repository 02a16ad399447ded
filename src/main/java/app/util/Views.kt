/*
 * View extensions that pass padding on to LayoutApplier, give a view's on-screen bounds and move
 * the screen reader's focus.
 */
package app.util

import android.graphics.Rect
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.views.Padding

/*
 * View helpers: padding from a field layout, the place of a view on the screen and the screen
 * reader's focus.
 */

/** The padding (dp) as the view's padding in pixels (see LayoutApplier.applyPadding). */
fun View.applyPadding(padding: Padding) {
    LayoutApplier.applyPadding(this, padding)
}

/** The view's bounds in screen coordinates. */
fun View.screenRect(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    // getLocationOnScreen gives the top-left corner, and width and height extend it from there. A
    // view not yet laid out gives an empty rect at its location.
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}

/** Moves the screen reader's focus to the view; true when the view took it. */
fun View.takeAccessibilityFocus(): Boolean {
    val taken = performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, null)
    // The focus event is sent only when the action was accepted.
    if (taken) {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
    }
    return taken
}
