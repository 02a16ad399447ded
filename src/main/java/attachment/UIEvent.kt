/*
 * Declares the two callbacks only, with no default bodies; view ids and heights are plain ints.
 */
package attachment

/**
 * Told by a dialog overlay (dialog/DialogOverlay) about its panel: when it starts to slide in or
 * changes size (the panel's view id and height) and when it is dismissed (the id and the length of
 * the exit animation in milliseconds), so the screen under it can make room.
 */
interface UIEvent {
    fun notifyLayoutChanged(viewId: Int, height: Int)
    fun notifyDismiss(viewId: Int, duration: Long)
}
