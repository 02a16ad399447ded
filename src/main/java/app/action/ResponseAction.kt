/*
 * Shows the first error of an API response on the current screen, if there is one, then passes the
 * whole response to BaseScreen.handleResponse. perform always returns true.
 */
package app.action

import app.screen.BaseScreen
import app.viewcontroller.ViewControllerDataProvider
import com.gardafen.members.sdk.api.ApiResponse

class ResponseAction(
  private val response: ApiResponse,
  private val vcDataProvider: ViewControllerDataProvider
) : Action {

  /**
   * This is read once, when the action is built, and not when perform runs.
   */
  private val firstAttachment = if (response.hasErrors()) response.errors[0] else null

  override fun perform(): Boolean {
    firstAttachment?.let { getViewController().showError(it) }
    BaseScreen.handleResponse(response)

    return true
  }

  private fun getViewController(): BaseScreen {
    return vcDataProvider.navigationState
  }
}
