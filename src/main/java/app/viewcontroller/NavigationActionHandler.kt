/*
 * Runs the pre-navigation step a field action lists, either closing a modal screen or fetching the
 * location. Once that step finishes, it completes the push from the action's post-navigation list.
 * handlePreNavigation starts at most one step and passes continueNavigation as that step's
 * completion callback. The geolocation step stores the location on the current request before
 * continuing.
 */
package app.viewcontroller

import app.attachment.LocationPermissionHelper
import app.attachment.TdLog
import app.screen.BaseScreen
import app.util.LocationUtils
import com.gardafen.members.sdk.data.FieldAction

/**
 * Handles pre-navigation actions such as closing a modal screen or fetching
 * the geolocation before navigation continues.
 */
class NavigationActionHandler(private val vcDataProvider: ViewControllerDataProvider) {

    private val navigationState get() = vcDataProvider.navigationState
    private val activity get() = vcDataProvider.activity
    private val navigator get() = vcDataProvider.navigator
    private val currentRequest get() = vcDataProvider.request

    /**
     * Handles any pre-navigation tasks defined in the field action.
     * Returns true if pre-navigation work was started and the navigation
     * should continue asynchronously via the provided callback.
     */
    fun handlePreNavigation(
        action: FieldAction,
        screenToNavTo: BaseScreen?,
        submitFinishCallbacks: Runnable?
    ): Boolean {
        // When both steps are listed, closing the modal wins and no location is fetched. The
        // location step also needs the fine location permission.
        val preNavData = action.preNavigation

        if (!preNavData.isNullOrEmpty()) {

            val controller = navigator.parentController

            // Try to close modals and push...
            if (action.preNavigation.contains(
                    "TDActionNavCloseModalScreen"
                ) && controller != null
            ) {
                controller.dismissModalScreen(true) {
                    continueNavigation(action, screenToNavTo, submitFinishCallbacks)
                }
                return true
            } else if (action.preNavigation.contains("TDActionNavGetGeolocation")
                && LocationPermissionHelper.hasFineLocationPermission(
                    activity
                )
            ) {
                TdLog.info(this@NavigationActionHandler, "Fetching geolocation")
                // Once geolocation starts, navigation continues on both success and failure.
                requestGeolocation(Runnable {
                    continueNavigation(action, screenToNavTo, submitFinishCallbacks)
                })
                return true
            }
        }
        // Nothing was started: the list was empty, no parent controller existed for the close, or
        // the location permission was missing.
        return false
    }

    private fun continueNavigation(
        fieldAction: FieldAction,
        screenToNavTo: BaseScreen?,
        submitFinishCallbacks: Runnable?
    ) {
        // Acts only when the post-navigation list contains the push step. Example: after a modal
        // close with a parent controller, the screen is pushed on that parent rather than on the
        // navigator. With no screen to push, submitFinishCallbacks runs instead.
        val postNavData =
            fieldAction.postNavigation

        if (!postNavData.isNullOrEmpty()) {
            if (postNavData.contains("TDActionNavPushViewController")) {
                if (screenToNavTo != null) {
                    val controller = navigator.parentController

                    if (fieldAction.preNavigation.contains(
                            "TDActionNavCloseModalScreen"
                        ) && controller != null
                    ) {
                        controller.pushScreenSimple(screenToNavTo, true)
                    } else {
                        navigator.pushScreenSimple(screenToNavTo, true)
                    }
                } else if (submitFinishCallbacks != null) {
                    submitFinishCallbacks.run()
                }
            }
        }
    }

    /**
     * Both the failure and the success callbacks run successCallback, so navigation continues
     * either way. On success, the last location is attached to the current request only when it is
     * not null.
     */
    private fun requestGeolocation(successCallback: Runnable?) {
        activity.locationHelper.fetchLocation(
            navigationState,
            { // Failure
                TdLog.info(this@NavigationActionHandler, "Failed to get geolocation")
                successCallback?.run()
            },
            {}
        ) {
            val location = activity.locationHelper.lastLocation
            if (location != null) {
                TdLog.info(this@NavigationActionHandler, "Successfully retrieved geolocation")
                LocationUtils.attachLocation(currentRequest, location)
            }
            successCallback?.run()
        }
    }
}
