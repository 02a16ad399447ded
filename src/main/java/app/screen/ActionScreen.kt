/*
 * Binds a form field whose params mark it with TDFieldOptionPaypalButton to an action that
 * ActionController runs. The binding happens when the screen attaches. The action id comes from
 * the field's price value, first converted to a model when it is a JSON object. A click launches
 * the action, and ActionCallback passes loading to the field's view, errors to the activity and
 * the trigger to the screen's performAction.
 */
package app.screen

import action.ActionController
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import json.toModel
import listener.ActionResultListener
import org.json.JSONObject
import app.attachment.StateListener
import util.getFieldValue

internal class ActionScreen : BaseScreen() {

    /**
     * Lazy, so the controller is created with this screen only when the first action starts.
     */
    private val actionController: ActionController by lazy {
        ActionController(this)
    }

    override fun onScreenAttached(screen: Screen) {
        super.onScreenAttached(screen)
        bindPaypalButton()
    }

    private fun bindPaypalButton() {
        // Only the first matching field is bound; when no field matches, nothing is bound.
        screen.fields.firstOrNull { it?.params?.contains("TDFieldOptionPaypalButton") == true }
            ?.let { buttonField ->
                val priceObj = buttonField.getFieldValue("price")
                // When the price is not a String and does not convert to one, actionId is null and
                // clicks do nothing.
                val actionId = when (priceObj) {
                    is JSONObject -> priceObj.toModel<String>()
                    else -> priceObj
                } as? String

                buttonField.setOnActionListener { field ->
                    actionId?.let { startAction(field, it) }
                }
            }
    }

    private fun startAction(field: FormField, actionId: String) {
        val stateListener = field.view as? StateListener
        actionController.launch(
            action = actionId,
            callback = ActionCallback(stateListener, this, field)
        )
    }

    private class ActionCallback(
        private val stateListener: StateListener?,
        private val screen: ActionScreen,
        private val field: FormField
    ) : ActionResultListener {
        override fun onError(message: String?) {
            message?.takeIf { it.isNotEmpty() }?.let {
                screen.activity.showError(it)
            }
        }

        override fun onLoading(loading: Boolean) {
            stateListener?.let { listener ->
                if (loading) listener.showLoading() else listener.hideLoading()
            }
        }

        override fun onActionTriggered() {
            screen.performAction(field.action, field)
        }
    }

    companion object
}
