/*
 * Builds a list of care team members from the screen's recent data array, with one profile row for
 * each entry that has a cell_data object. Tapping a row opens the profile detail screen with that
 * row's raw JSON. A row can also be removed by index, after which the list is redrawn and a
 * refresh is started.
 */
package app.screens

import app.rows.ProfileListItem
import app.util.JsonArrayUtils
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.views.rows.TableRow

class CareTeamMembersListController : ListScreen() {
  companion object {}

  override fun onRowClicked(row: TableRow?) {
    super.onRowClicked(row)

    val action = FieldAction()
    action.type = "screen"
    action.value = "CareTeamProfileDetailScreen"
    // If the row or its row data is null, the action is still sent, with null data.
    action.data = row?.rowData?.rawData

    onAction(action, null)
  }

  override fun buildRowItems() {
    val result = recentDataArray ?: return
    rowItems.clear()
    JsonArrayUtils.toObjectList(result).forEach { json ->
      val cellData = json.optJSONObject("cell_data")
      cellData?.let {
        rowItems.add(ProfileListItem(cellData.optString("title"), cellData.optString("subtitle"), json, this).apply {
          // rowIndex is the list size before this add, so rows are numbered 0, 1, 2 in order;
          // entries with no cell_data are skipped and take no index.
          rowIndex = rowItems.size
          graySubtitle = it.optString("gray_subtitle")
          profileImage = it.optString("profile_image")
        })
      }
    }
  }

  fun removeMemberAt(index: Int) {
    rowItems.removeAt(index)
    refreshRowsThen { viewHolder.pullToRefresh.refresh(true, false, screenData.name) }
  }

  override fun hasTopSeparator(): Boolean {
    return false
  }
}
