/*
 * Navigation action that loads the screen named by a FieldAction's value. It then lets a
 * pre-navigation handler take over, dismisses an open modal, or pushes the screen on the
 * navigator. Session, navigator, activity, API client and current screen are read from the
 * ViewControllerDataProvider on each call. URL request params from the action's data can be
 * forwarded to the pushed screen.
 */
package screen

import app.screen.BaseScreen
import app.screen.NavigationController
import app.attachment.JsonUtil
import app.attachment.TdLog as AppLog
import app.viewcontroller.NavigationActionHandler
import app.viewcontroller.RequestParamsBuilder
import app.viewcontroller.ViewControllerDataProvider
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity2 as SdkSession
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.Screen

class ScreenActionConnector(private val action: FieldAction,
                            private val vcDataProvider: ViewControllerDataProvider,
                            private val urlRequestBuilder: RequestParamsBuilder,
                            private val preNavigationHandler: NavigationActionHandler) : NavigationAction {

    private fun getSession(): SdkSession {
        return vcDataProvider.session
    }

    private fun getController(): NavigationController {
        return vcDataProvider.navigator
    }

    private fun getMainActivity(): MainActivity {
        return vcDataProvider.activity
    }

    private fun getApiClient(): ApiResponse? {
        return vcDataProvider.apiResponse
    }

    private fun getCurrentScreen(): BaseScreen {
        return vcDataProvider.navigationState
    }

    override fun start() {
        // Forwarded params are read before the validation check, so a conversion error is logged
        // even when no navigation follows.
        val extraParams = getForwardedParams(action)
        // An action that needs validation does nothing unless the current screen reports itself
        // ready.
        if (!action.needsValidation || getCurrentScreen().isReady()) {
            getMainActivity().prepare()

            val targetId = action.value
            // The builder creates or reuses the request and applies its params before the load.
            val screen = Screen.loadScreenByIdentifier(getSession(),
                targetId,
                urlRequestBuilder.getOrCreateRequest().also { urlRequestBuilder.applyRequestParams(it) },
                getApiClient(),
                action.data)
            if (screen != null) {
                AppLog.info(this, " found screen for identifier: ${action.value}, "
                        + "name: ${screen.screenData.name}, "
                        + "progress: ${screen.screenData.progress}, "
                        + "controller: ${screen.screenData.osController}")

                // The handler is asked first; when it returns true, the screen is neither pushed
                // nor a modal dismissed.
                if (preNavigationHandler.handlePreNavigation(action, screen, null)) {
                    AppLog.info(this, " screen action pre-navigation handled: ${action.preNavigation}");
                }
                else if (screen.screenData.progress == 0 && getMainActivity().rootController.hasModal()) {
                    getMainActivity().rootController.dismissModal();
                }
                else {
                    getController().pushScreen(screen, true, null, extraParams);
                }
            }
            else {
                // A missing screen only logs an error; nothing is shown.
                AppLog.error(this, " ERROR: no screen found for identifier: ${action.value}")
            }
        }
    }

    private fun getForwardedParams(action: FieldAction) : HashMap<String, Any>? {
        // Params are forwarded only when the action carries this pre-navigation flag and its data
        // holds url_request_data. Any conversion failure is logged and gives null.
        if (action.preNavigation.contains("TDActionNavForwardUrlRequestParams")) {
            action.data?.let { data ->
                if (data.has("url_request_data")) {
                    try {
                        val params = JsonUtil.toMap(action.data.optJSONObject("url_request_data"))
                        return params
                    }
                    catch (ex: Exception) {
                        AppLog.error(this, "getForwardedParams error: ${ex.message}")
                    }
                }
            }
        }

        return null
    }

}
