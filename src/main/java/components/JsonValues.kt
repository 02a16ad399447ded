/*
 * Reads one value of a form field's data, trying the top level before the nested field data.
 */
package components

import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * A value of the field's data: the top-level key, else that key of its "field_data" object;
 * nested objects and arrays come back as JSONObject / JSONArray, JSON null as null.
 */
fun getJsonValue(field: FormField?, key: String): Any? {
    val data = field?.data ?: return null
    // A missing key or a null value at the top level falls through to the nested lookup.
    data[key]?.let { return it }
    return when (val nested = data["field_data"]) {
        is JSONObject -> nested.opt(key).takeUnless { it == JSONObject.NULL }
        is Map<*, *> -> nested[key]
        else -> null
    }
}
