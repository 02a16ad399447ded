/*
 * Implements StateHandlers by asking the provider for a handler for each outcome and running that
 * handler on every current view.
 */
package state

import android.view.View

/**
 * Applies the handler the provider picks for an outcome to every view the screen names at that
 * moment (the views are asked for on each outcome, as they change while the screen lives).
 */
class DefaultStateHandlers(
    private val views: () -> Set<View>,
    private val provider: StateHandlersProvider
) : StateHandlers {

    override fun handle(success: Boolean, statusCode: Int) {
        // A null handler returns before views() is called, so the view set is not even fetched.
        val handler = provider.handlerFor(success, statusCode) ?: return
        views().forEach { handler.apply(it) }
    }
}
