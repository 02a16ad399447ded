package formfield

import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * The value under [key] of the field's "data" object when it is a [T]; null when the key is
 * missing, its value is null or of another type.
 */
inline fun <reified T> FormField.dataValue(key: String): T? = data?.get(key) as? T

/** The field's "data" object as JSON (nested objects and arrays as they came); null without data. */
fun FormField.jsonData(): JSONObject? = data?.let { JSONObject(it as Map<*, *>) }
