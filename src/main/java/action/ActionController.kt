/*
 * Runs a field's action for a screen and reports progress and outcome to a listener. The listener
 * gets onLoading(true) at once; the rest is posted to the screen's handler, which calls
 * onLoading(false) and then onError with a fixed message.
 */
package action

import app.screen.BaseScreen
import listener.ActionResultListener

/**
 * Launches the payment action of a field (the PayPal button of ActionScreen) for the screen that
 * owns it, and tells the listener how it goes.
 *
 * Stand-in for the payment service's checkout: no payment provider is linked into this build, so a
 * checkout always answers unpaid. The listener is told it loads, then that the payment was not
 * made, and the field's own action does not run.
 */
class ActionController(private val screen: BaseScreen) {

    fun launch(action: String, callback: ActionResultListener) {
        callback.onLoading(true)
        // The result is delivered on the main thread, after the tap has been handled.
        screen.handler.post {
            callback.onLoading(false)
            callback.onError("The payment was not completed.")
        }
    }
}
