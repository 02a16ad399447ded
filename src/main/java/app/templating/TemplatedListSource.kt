package app.templating

import app.attachment.TdLog as Logger
import app.lists.TemplatedList
import app.rows.RowContext
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * A data source backed by a [TemplatedList] that reads its rows from the
 * data set stored under [dataKey] and builds them with the templated field
 * stored under [fieldKey].
 *
 * @param updater Callback passed on to the row building.
 */
class TemplatedListSource(
    private val templatedList: TemplatedList,
    private val dataKey: String,
    private val fieldKey: String,
    private val updater: (JSONObject, JSONObject, Int, Int) -> Unit
) : TemplateDataSource {

    /**
     * Missing keys are logged, not thrown, so construction always succeeds and the source can end
     * up empty.
     */
    init {
        if (!templatedList.data.containsKey(dataKey)) {
            Logger.error(
                this,
                "Data set with key=[$dataKey] is missing. Available keys=[${templatedList.data.keys}]"
            )
        }
        if (!templatedList.fields.containsKey(fieldKey)) {
            Logger.error(
                this,
                "Templated field with key=[$fieldKey] is missing. Available keys=[${templatedList.fields.keys}]"
            )
        }
    }

    /**
     * Read once at construction; a missing data set yields an empty list rather than null.
     */
    override val rows: List<JSONObject> = templatedList.data[dataKey] ?: emptyList()

    /**
     * Builds on every call from the list and keys, not from the rows snapshot above.
     */
    override fun buildRows(context: RowContext): List<FormField> =
        RowBuilder.buildRows(templatedList, dataKey, fieldKey, context, updater)
}
