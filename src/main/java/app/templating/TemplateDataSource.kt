/*
 * Exposes JSON rows and builds form fields for a given row context.
 */
package app.templating

import app.rows.RowContext
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

interface TemplateDataSource {
    val rows: List<JSONObject>
    fun buildRows(context: RowContext): List<FormField>
}
