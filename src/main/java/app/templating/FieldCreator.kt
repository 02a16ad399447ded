/*
 * Turns a templated field and one data row into a concrete field. createItemField copies the
 * template and fills every {{key}} text from the row with fill. It then fills the event states
 * with the row's index, position and count through updateEventStates, and lets the caller's
 * updater edit the JSON. Finally it parses the JSON into a FormField that keeps its row and its
 * template key in its data.
 */
package app.templating

import app.attachment.ActionParser
import app.lists.TemplatedList
import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the fields of a templated list: one field per data row, read from a copy of the templated
 * field in which every "{{key}}" of a text is replaced by the row's value of that key.
 */
object FieldCreator {
    /** The field data key under which an item field keeps its data row. */
    const val DATA_MODEL_KEY = "templated_field_data_model_key"

    /** The field data key under which an item field keeps the key of its template. */
    const val TEMPLATE_TYPE_KEY = "templated_field_type"

    /**
     * The key of the array of {event, states} entries whose texts receive the index placeholders.
     */
    private const val ACTION_EVENT_STATES = "actionEventStates"
    /**
     * Matches {{, then one or more characters other than }, then }}, capturing the key between
     * them. For example, "{{count}} items" captures count.
     */
    private val PLACEHOLDER = Regex("\\{\\{([^}]+)\\}\\}")

    /**
     * The field of row [index] of the data set [dataKey], built from the template [templateKey];
     * null when the row or the template is missing. [updater] may change the item's JSON
     * (dataModel, itemField, itemIndex, screenIndex) before it is read.
     */
    @JvmStatic
    @JvmOverloads
    fun createItemField(
        templatedList: TemplatedList,
        index: Int,
        templateKey: String,
        dataKey: String,
        screenIndex: Int = index,
        updater: ((JSONObject, JSONObject, Int, Int) -> Unit)? = null
    ): FormField? {
        // A missing data set, row index or template gives null rather than a field, e.g. index 5
        // of a set with four rows.
        val rows = templatedList.data[dataKey] ?: return null
        val row = rows.getOrNull(index) ?: return null
        val template = templatedList.fields[templateKey] ?: return null

        // The template is copied through its text first, because fill writes into the object it is
        // given. The shared template must stay unfilled for the next row.
        val itemJson = fill(JSONObject(template.toString()), row) as JSONObject
        // This runs after the row fill, so a row key named index, position or count has already
        // replaced that placeholder and wins over the row numbers.
        updateEventStates(itemJson, index, rows.size)
        // The updater sees the JSON with its placeholders already filled.
        updater?.invoke(row, itemJson, index, screenIndex)

        // A JSON that the parser rejects gives null, and the row is skipped.
        val field = ActionParser.parseField(itemJson, null, false, null, null) ?: return null
        // The template key stored here is what createFieldView in ScreenFieldBase later uses to
        // tag the row's view.
        field.data[DATA_MODEL_KEY] = row
        field.data[TEMPLATE_TYPE_KEY] = templateKey
        return field
    }

    /**
     * Fills the item's event states ("actionEventStates") for row [index] of [size] rows: "{{index}}",
     * "{{position}}" (one-based) and "{{count}}" in their texts become those numbers.
     */
    @JvmStatic
    fun updateEventStates(states: JSONObject, index: Int, size: Int) {
        // An item without event states is left as it is.
        val eventStates = states.optJSONArray(ACTION_EVENT_STATES) ?: return
        // For example, index 2 of 5 rows gives index 2, position 3 and count 5. A text that is
        // only "{{position}}" becomes the number 3.
        val values = JSONObject()
            .put("index", index)
            .put("position", index + 1)
            .put("count", size)
        states.put(ACTION_EVENT_STATES, fill(eventStates, values))
    }

    /** [value] with the placeholders of its texts replaced by the values of [row]. */
    private fun fill(value: Any?, row: JSONObject): Any? = when (value) {
        is JSONObject -> value.apply {
            // The keys are copied to a list before the puts, so the loop does not iterate the
            // object's keys while writing to it. The object is changed in place and returned.
            keys().asSequence().toList().forEach { key -> put(key, fill(opt(key), row)) }
        }
        is JSONArray -> value.apply {
            for (i in 0 until length()) put(i, fill(opt(i), row))
        }
        is String -> {
            val whole = PLACEHOLDER.matchEntire(value)
            // A placeholder naming a key that the row lacks is not taken whole, and the replace
            // below leaves it unchanged.
            if (whole != null && row.has(whole.groupValues[1])) {
                // A text that is only a placeholder takes the row's value as it is (number, object).
                row.opt(whole.groupValues[1])
            } else {
                // For example, "{{count}} items" with count 3 gives "3 items"; here values are
                // always turned into text.
                PLACEHOLDER.replace(value) { match ->
                    val key = match.groupValues[1]
                    if (row.has(key)) row.opt(key)?.toString().orEmpty() else match.value
                }
            }
        }
        else -> value
    }
}
