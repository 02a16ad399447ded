/*
 * The choices for how a dialog panel leaves the screen.
 */
package fieldlayout

/** How a dialog goes out (the "exitAnimation" of a screen dialog). */
enum class ExitAnimation {
    NONE,
    SLIDE_TO_BOTTOM,
    SLIDE_TO_TOP,
}
