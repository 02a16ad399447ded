package app.templating

import app.lists.TemplatedList
import app.rows.RowContext
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/** Builds the row fields of a templated list for the rows of a [RowContext]. */
object RowBuilder {
    /**
     * One field per row index of [context] that the data set [dataKey] holds, each built from the
     * templated field [fieldKey]; [updater] gets (dataModel, itemField, itemIndex, screenIndex).
     */
    fun buildRows(
        templatedList: TemplatedList,
        dataKey: String,
        fieldKey: String,
        context: RowContext,
        updater: (JSONObject, JSONObject, Int, Int) -> Unit
    ): List<FormField> = context.mapIndexedNotNull { screenIndex, index ->
        FieldCreator.createItemField(templatedList, index, fieldKey, dataKey, screenIndex, updater)
    }
}
