/*
 * Infers whether the soft keyboard is visible from how much shorter the root layout is than its
 * root view.
 */
package app.attachment

import com.gardafen.members.sdk.MainActivity2

/**
 * Detects whether the soft keyboard is currently visible for this activity.
 *
 * @return `true` if the soft keyboard is likely visible (the difference between the root view height
 * and the layout height exceeds 200 dp), `false` otherwise.
 */
fun MainActivity2.isKeyboardVisible(): Boolean {
    val heightDiff = rootLayout.rootView.height -
        rootLayout.height

    // Example: root view 2200 px and layout 1400 px give 800; at density 3 the 200 dp threshold is
    // 600 px, so the keyboard counts as visible.
    return heightDiff > dipToPixels(200f)
}
