package action

import app.screen.BaseScreen
import listener.ActionResultListener

/**
 * Launches the payment action of a field (the PayPal button of ActionScreen) for the screen that
 * owns it, and tells the listener how it goes.
 *
 * Stand-in for the payment service's checkout: no payment provider is linked into this build, so a
 * checkout answers unpaid. The listener is told it loads, then that the payment was not made, and
 * the field's own action does not run. Only a test's own call may set [approveNextCheckout], which
 * lets the next checkout complete.
 */
class ActionController(private val screen: BaseScreen) {

    fun launch(action: String, callback: ActionResultListener) {
        callback.onLoading(true)
        // The result is delivered on the main thread, after the tap has been handled.
        screen.handler.post {
            callback.onLoading(false)
            if (approveNextCheckout) {
                approveNextCheckout = false
                callback.onActionTriggered()
            } else {
                callback.onError("The payment was not completed.")
            }
        }
    }

    companion object {
        /** Set only by a test: the next checkout completes as paid. */
        @JvmStatic
        var approveNextCheckout = false
    }
}
