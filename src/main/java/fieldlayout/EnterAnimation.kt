/*
 * The choices for how a dialog panel enters the screen.
 */
package fieldlayout

/** How a dialog comes in (the "enterAnimation" of a screen dialog). */
enum class EnterAnimation {
    NONE,
    SLIDE_FROM_BOTTOM,
    SLIDE_FROM_TOP,
}
