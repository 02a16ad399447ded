/*
 * Navigation action that closes the open modal screen, dismissing it from the parent controller or
 * else from the activity's root controller.
 */
package screen

import com.gardafen.members.sdk.MainActivity
import app.screen.NavigationController
import app.viewcontroller.ViewControllerDataProvider

class CloseScreenConnector(private val vcDataProvider: ViewControllerDataProvider) : NavigationAction {

    /**
     * Read from the data provider on each call, not cached.
     */
    private fun getMainActivity(): MainActivity {
        return vcDataProvider.activity;
    }

    private fun getController(): NavigationController {
        return vcDataProvider.navigator;
    }

    override fun start() {
        // Without a parent controller the activity's root controller dismisses the modal
        getController().getParentController()?.dismissModal() ?: getMainActivity().rootController.dismissModal();
    }

}
