/*
 * Names the four phases a navigation controller's screen stack can be in.
 */
package app.attachment;

/** Where a navigation controller's screen stack is: idle, pushing, popping, or showing a modal. */
public enum ScreenState {
    IDLE,
    PUSHING,
    POPPING,
    MODAL
}
