/*
 * Routes a deep link that is stored in PreferencesStore as a JSON string. It reads the stored
 * params, then uses the URL and the controller's state to decide whether navigation may happen
 * now. If it may, it clears the stored link and passes action_type and the params to the
 * controller. Links naming one of the listed screens skip every check. Other links wait until
 * their conditions hold and stay stored, so a later call, such as one made after login, can try
 * them again. DeepLinkController supplies the busy, suppressed and launch-screen state as well as
 * the navigation itself.
 */
package app.attachment

import com.gardafen.members.sdk.PreferencesStore
import com.gardafen.members.sdk.GardafenSdk
import org.json.JSONObject

object DeepLinkRouter {
    /**
     * Routes a pending deep link. A link to one of the screens listed in [isAllowedDeepLink] is routed
     * without further checks; any other link only when the conditions below are met.
     *
     * @param deepLinkController Provides access to deep-link navigation state and navigation actions.
     * @param loginScreenName When non-null, indicates the call is invoked after login and the
     * deep link should only be processed if the pending URL's `mobile_launch_screen_name` equals this value or
     * equals `deepLinkController.getLaunchScreen()` when `mobile_launch_screen_name` is blank, and the controller
     * is not suppressed; when null, the deep link is only processed if there is a current user, navigation is
     * not busy and the controller is not suppressed.
     */
    @JvmStatic
    fun routeDeepLink(deepLinkController: DeepLinkController, loginScreenName: String?) {
        // If nothing is stored there is nothing to route; a stored string that is not valid JSON
        // makes the JSONObject constructor throw JSONException.
        val deepLinkParamsString = PreferencesStore.getInstance().getDeepLinkParams() ?: return
        val parsedDeepLinkParams = JSONObject(deepLinkParamsString)
        // optString yields an empty string when mobile_url is missing; an empty URL contains none
        // of the listed screens, so it goes through the checks.
        val url = parsedDeepLinkParams.optString("mobile_url")
        val isAllowableUrl = isAllowedDeepLink(url)

        // Example: mobile_launch_screen_name is blank and getLaunchScreen returns "home"; a call
        // with loginScreenName "home" routes the link unless the controller is suppressed, while
        // "profile" leaves it stored.
        val isRouteable = when {
            isAllowableUrl && loginScreenName != null -> {
                val launchScreen =
                        parsedDeepLinkParams.optString("mobile_launch_screen_name")
                            .takeUnless { it.isBlank() }
                            ?: deepLinkController.getLaunchScreen()
                loginScreenName == launchScreen && !deepLinkController.isSuppressed()
            }
            isAllowableUrl ->
                GardafenSdk.currentUser != null &&
                !deepLinkController.isNavigationBusy() &&
                !deepLinkController.isSuppressed()
            else -> true
        }

        // When the link is not routeable, the stored params stay untouched and the same link is
        // evaluated again on the next call.
        if (isRouteable) {
            // Clearing before navigateTo means any routeDeepLink call made during navigation finds
            // nothing stored and returns early.
            clearPendingDeepLink()
            deepLinkController.navigateTo(
                parsedDeepLinkParams.optString("action_type"),
                parsedDeepLinkParams,
                false
            )
        }
    }

    /**
     * Determine whether a deep link URL has to pass the routing checks.
     *
     * @param url The deep link URL to evaluate.
     * @return `true` if the URL contains none of the listed screens, `false` otherwise.
     */
    private fun isAllowedDeepLink(url: String): Boolean {

        // This is plain substring matching, so a listed screen path matches wherever it appears in
        // the URL, including inside query parameters.
        return !(url.contains("screens/authentication/forgot_password_token") ||
            url.contains("screens/welcomePage") ||
            url.contains("screens/one_click_video") ||
            url.contains("screens/retail_registration/type_selection") ||
            url.contains("screens/refer_a_coworker") ||
            url.contains("screens/accolade_oauth") ||
                    url.contains("screens/welcome_page"))
    }

    @JvmStatic
    fun clearPendingDeepLink() {
        // Storing null as the params is how a pending link is removed.
        setPendingDeepLink(null)
    }

    @JvmStatic
    fun setPendingDeepLink(deepLink: String?) {
        PreferencesStore.getInstance().setDeepLinkParams(deepLink)
    }

    /**
     * routeDeepLink reads the three state methods and calls navigateTo only when the link is
     * routeable.
     */
    interface DeepLinkController {
        fun isNavigationBusy(): Boolean

        fun isSuppressed(): Boolean

        fun getLaunchScreen(): String

        fun navigateTo(actionType: String, params: JSONObject, deepLink: Boolean)
    }
}
