/*
 * Shows a provider list from the screen's recent data array and keeps the list request's URL
 * parameters in line with the screen's filter data. When a REFRESH_STACK event arrives, the filter
 * object is passed through the JSONObject deserializer registered in JsonDeserializerRegistry, if
 * there is one, and its keys are then merged into the URL params. Extra data opens a provider
 * profile as a modal screen.
 */
package app.screens

import app.attachment.AppUtils
import app.attachment.TdLog
import app.event.AppEvent
import app.event.EventSource
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.rows.ProfileListItem
import com.gardafen.members.sdk.data.FieldAction
import org.json.JSONObject

open class ProviderListViewController : ListScreen() {
  companion object

  private fun applyFilterData() {
    val rawFilter = AppUtils.getScreenValue(screenData, "filter_data")
    val filterData = if (rawFilter is JSONObject) {
      // Look up the registered deserializer for JSONObject; a missing one is logged and the raw filter is used.
      val jsonDeserializer = runCatching {
        @Suppress("UNCHECKED_CAST")
        JsonDeserializerRegistry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
          ?: throw IllegalStateException(
            "No [${JsonDeserializer::class.simpleName}] found for class ${JSONObject::class}. It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
          )
      }
        .onFailure { TdLog.error(JsonDeserializerRegistry, it.message) }
        .getOrNull()

      // If no deserializer is found, or it returns null, the raw filter object is used unchanged.
      jsonDeserializer?.fromJsonOrNull(rawFilter) ?: rawFilter
    } else {
      null
    }
    // If the filter is missing or is not a JSONObject, the URL params are left as they are.
    if (filterData == null) return

    // Copy non-empty filter values into the URL params; null or empty ones are removed.
    val keys = filterData.keys()
    val params = urlRequest.urlParams
    while (keys.hasNext()) {
      val key = keys.next()
      val value = filterData.optString(key)
      // Example: filter {"state":"CA","zip":""} applied to params {state=NY, zip=10001} leaves
      // {state=CA}. Param keys that do not appear in the filter stay as they were.
      if (filterData.isNull(key) || value.isEmpty()) params.remove(key) else if (params[key] != value) params[key] = value
    }
  }

  override fun handleActivity(activityType: AppEvent, map: HashMap<EventSource, Any?>?) {
    super.handleActivity(activityType, map)
    // The superclass handles the event first. The filter merge runs only afterward, and only for
    // REFRESH_STACK.
    if (activityType === AppEvent.REFRESH_STACK) applyFilterData()
  }

  override fun onExtraData(data: JSONObject?) {
    val fa = FieldAction()
    fa.type = "modal_screen"
    fa.value = "ConsultationBhProviderProfile"
    fa.data = data
    onAction(fa, null)
  }

  override fun buildRowItems() {
    val recentDataArray = this.recentDataArray ?: return
    rowItems.clear()
    for (i in 0 until recentDataArray.length()) {
      // Entries that are not objects, or that lack cell_data, are skipped, so rowItems can end up
      // shorter than the array.
      val json = recentDataArray.optJSONObject(i) ?: continue
      val cellData = json.optJSONObject("cell_data") ?: continue
      val item = ProfileListItem(cellData.optString("title"), cellData.optString("subtitle"), json, this)
      item.locationSubtitle = cellData.optString("location_subtitle")
      item.availableNow = cellData.optString("available_now")
      item.bhAcceptsVideo = cellData.optBoolean("accepts_video")
      item.bhCanPrescribe = cellData.optBoolean("can_prescribe")
      item.bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist")
      item.bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients", false)
      item.profileImage = cellData.optString("profile_image")
      item.graySubtitle = cellData.optString("gray_subtitle")
      item.vpcpLabel = cellData.optString("vpcp_label")
      item.vpcpTooltip = cellData.optString("vpcp_tooltip")
      rowItems.add(item)
    }
  }

  override fun hasTopSeparator(): Boolean {
    return false
  }

  /** Hook for subclasses with a search field to set it up; the plain provider list has none. */
  open fun configureSearchField() {
  }
}
