/*
 * Applies a JSON response to the first MessageRoomScreen among the navigation controllers, then
 * dismisses the modal unless the response asks otherwise. perform returns false when no such
 * screen exists. Otherwise it returns the close_modal value, which defaults to true.
 */
package app.action

import app.screens.MessageRoomScreen
import app.util.firstInstanceOf
import app.viewcontroller.ViewControllerDataProvider
import com.gardafen.members.sdk.MainActivity
import org.json.JSONObject

class JsonAction(
  private val responseJSON: JSONObject,
  private val vcDataProvider: ViewControllerDataProvider
) : Action {

  override fun perform(): Boolean {
    getMainActivity().navigationController.controllers.firstInstanceOf(MessageRoomScreen::class.java)
      ?.let {
        // Toggles are handled before the fetch action, and both run before any dismissal.
        it.handleMessageIdToggles(responseJSON)
        it.handleFetchAction(responseJSON)
        // The modal is closed unless the response asks to keep it open
        val closeAction = responseJSON.optBoolean("close_modal", true)
        if (closeAction) getMainActivity().navigationController.dismissModal()
        return closeAction
      } ?: return false
  }

  private fun getMainActivity(): MainActivity {
    return vcDataProvider.activity
  }

  companion object
}
