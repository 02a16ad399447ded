/*
 * Converts a JSONObject to a requested type, either its JSON text or the object itself.
 */
package json

import org.json.JSONObject

/**
 * The JSON object as a value of the model type T: its JSON text for a String, the object itself
 * for a type it already is; null for any other type.
 */
inline fun <reified T : Any> JSONObject.toModel(): T? = toModel(T::class.java)

fun <T> JSONObject.toModel(type: Class<T>): T? = when {
    // Checked first, so asking for String gives the JSON text, e.g. "{\"a\":1}".
    type == String::class.java -> type.cast(toString())
    // Covers JSONObject itself and its supertypes such as Any.
    type.isInstance(this) -> type.cast(this)
    else -> null
}
