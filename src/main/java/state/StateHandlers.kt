/*
 * Declares the outcome callback and two single-method pieces, a per-view action and a per-outcome
 * chooser, that DefaultStateHandlers combines.
 */
package state

import android.view.View

/**
 * Reacts to the outcome a screen's watched request reports (StateMonitor, through
 * BaseScreen.handleStateChange): whether it succeeded and the status code it ended with.
 */
interface StateHandlers {
    fun handle(success: Boolean, statusCode: Int)
}

/** What to do with one view of the screen for an outcome. */
fun interface StateHandler {
    fun apply(view: View)
}

/** Picks the handler for an outcome; null leaves the views as they are. */
fun interface StateHandlersProvider {
    /**
     * Called for every outcome, so one provider can choose by both success and status code.
     */
    fun handlerFor(success: Boolean, statusCode: Int): StateHandler?
}
