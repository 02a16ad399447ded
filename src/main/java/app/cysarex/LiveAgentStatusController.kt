package app.cysarex

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONObject

/**
 * Keeps the live agent chat status and the close dialog data received from the server.
 */
class LiveAgentStatusController(
  private val mainActivity: MainActivity,
  private val onLiveAgentStatusChanged: () -> Unit
) {
  companion object {}

  /**
   * Live agent chat status, matched by its server string.
   */
  enum class LiveAgentStatus(val str: String) {
    NOT_REQUESTED("not_requested"),
    IS_WAITING("is_waiting"),
    IS_ACTIVE("is_active");

    companion object {
      fun fromValue(str: String): LiveAgentStatus {
        // Any server string not listed here, including an empty one, maps to NOT_REQUESTED, so an
        // unknown status reads as "not requested" rather than failing.
        return values().find { it.str == str } ?: NOT_REQUESTED
      }
    }
  }

  // Store closeDialog as JSONObject for dynamic data
  private var closeDialogData: JSONObject? = null

  // Current status - default is not_requested
  var status: LiveAgentStatus = LiveAgentStatus.NOT_REQUESTED
    private set

  /**
   * Check if there's a pending close dialog to show.
   */
  val isCloseDialogPending: Boolean
    get() = closeDialogData != null && isRequested

  /**
   * Whether live agent chat has been requested.
   */
  val isRequested: Boolean
    get() = status != LiveAgentStatus.NOT_REQUESTED

  /**
   * Process server data for live chat status.
   *
   * Only applies when both "closeDialog" and "liveAgentStatus" are present.
   *
   * @param data The JSONObject holding the live chat status data
   */
  fun updateFromData(data: JSONObject) {
    // Both keys must be present; a payload carrying only one of them leaves status, dialog data
    // and listeners untouched.
    if (data.has("closeDialog") && data.has("liveAgentStatus")) {
      val statusValue = data.optString("liveAgentStatus") ?: ""
      status = LiveAgentStatus.fromValue(statusValue)
      // A "closeDialog" value that is not a JSON object stores null, so isCloseDialogPending turns
      // false even though the status was updated.
      this.closeDialogData = data.optJSONObject("closeDialog")
      // Fires on every accepted payload, even when the status did not change.
      onLiveAgentStatusChanged()
    }
  }

  /**
   * Convenience method to update from a Screen's data.
   * Extracts screen_data and delegates to updateFromData.
   *
   * @param screen The screen containing the data
   */
  fun updateFromScreen(screen: Screen) {
    // A missing or non-JSON "screen_data" becomes an empty object, which updateFromData ignores,
    // so the current state is kept.
    val screenData = screen.data["screen_data"] as? JSONObject ?: JSONObject()
    updateFromData(screenData)
  }

  /**
   * Update controller state from hashData.
   * Extracts field_data and delegates to updateFromData.
   *
   * @param hashData The hashData containing field_data with live chat status
   */
  fun updateFromHashData(hashData: HashMap<String, Any>) {
    // Same fallback as updateFromScreen: missing or mistyped "field_data" leaves state unchanged.
    val fieldData = hashData["field_data"] as? JSONObject ?: JSONObject()
    updateFromData(fieldData)
  }

  /**
   * Present the close dialog if its data is available.
   * Uses MainActivity.showDialog() for dialog presentation.
   *
   * @param color Color for the OK button
   * @param acceptActionListener Action listener when OK is tapped
   * @return Unit if dialog was presented, null when there is no close dialog data
   */
  fun showCloseDialog(
    color: String?,
    acceptActionListener: ClickActionListener
  ): Unit? {
    // Returning null lets callers tell with ?: that no dialog was shown.
    val dialogData = closeDialogData ?: return null

    val title = dialogData.optString("title") ?: ""
    val message = dialogData.optString("message") ?: ""
    val cancelButton = dialogData.optString("buttonCancel") ?: ""
    // Unlike the other fields this keeps optString's result as is, with no "" fallback.
    val imageUrl = dialogData.optString("image")

    // Only one action button is built; the cancel label travels separately as clickAction.
    val buttons = listOf(FormField().apply {
      this.title = dialogData.optString("buttonOk") ?: ""
      this.color = color
      clickActionListener = acceptActionListener
    })

    // The alert has no image slot, so imageUrl is not shown.
    mainActivity.showAlertDialog(
      title,
      null,
      message,
      cancelButton,
      buttons,
      true,
      null
    )

    // Reaching here means showDialog was called; the state is not cleared, so the same dialog can
    // be shown again.
    return Unit
  }
}
