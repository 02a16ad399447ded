/*
 * Maps two named actions on an activation screen to screen navigation and passes every other
 * action to BaseScreen. One action opens the health card scan screen. The other swaps between the
 * call-type and login screens, chosen by the current screen's name.
 */
package screens2;

import com.gardafen.members.sdk.data.Screen;

import app.screen.BaseScreen;

/**
 * Activation Screen.
 */
public class ActivationScreen extends BaseScreen {
    /**
     * Opens the health card scan screen.
     */
    private void showScanHealthCard() {
        BaseScreen screenToOpen = Screen.loadScreenByName(activity, "ActivationScanHealthCard");
        // The scan screen is pushed only if loading by name returned one.
        if (screenToOpen != null) {
            navigator.pushScreen(screenToOpen, true);
        }
    }
    /**
     * Toggles between the activation screens.
     */
    private void toggleActivationScreens() {
        // Only these two screen names switch, each to the other. Any other screen name makes the
        // toggle do nothing.
        if (screen.name.equals("ActivationCallType")) {
            BaseScreen screenToOpen = Screen.loadScreenByName(activity, "AuthorizationLogin");
            navigator.pushScreen(screenToOpen, true);
        } else if (screen.name.equals("AuthorizationLogin")) {
            BaseScreen screenToOpen = Screen.loadScreenByName(activity, "ActivationCallType");
            navigator.pushScreen(screenToOpen, true);
        }
    }
    /**
     * Handles a named action.
     *
     * @param action action name
     */
    @Override
    public void handleAction(String action) {
        switch (action) {
            case "didPressScanHealthIDCardButton":
                showScanHealthCard();
                break;
            case "toggleLoginActivate":
                toggleActivationScreens();
                break;
            default:
                // Unmatched actions, including ones the base screen handles, go to BaseScreen
                // unchanged.
                super.handleAction(action);
        }
    }
}
