package action

import app.screen.BaseScreen
import listener.ActionResultListener

/**
 * Launches the payment action of a field (the PayPal button of ActionScreen) for the screen that
 * owns it, and tells the listener how it goes.
 *
 * Stand-in for the payment service's checkout: no payment provider is linked into this build, so
 * the checkout of the given action completes at once. The listener is told it loads, then that it
 * is done, and then that the field's own action should run.
 */
class ActionController(private val screen: BaseScreen) {

    fun launch(action: String, callback: ActionResultListener) {
        callback.onLoading(true)
        // The result is delivered on the main thread, after the tap has been handled.
        screen.handler.post {
            callback.onLoading(false)
            callback.onActionTriggered()
        }
    }
}
