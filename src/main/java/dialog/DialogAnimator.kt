/*
 * Adds a play entry point to ValueAnimator. DialogLayoutHolder creates and plays one for each
 * content swap.
 */
package dialog

import android.animation.ValueAnimator

/**
 * The animator of a dialog panel's enter, exit and content swap. DialogOverlay keeps the running one
 * so that getState() reports ANIMATING while it runs.
 */
class DialogAnimator : ValueAnimator() {

    /** Starts the animation (on the calling thread's looper, like ValueAnimator.start). */
    fun play() {
        start()
    }
}
