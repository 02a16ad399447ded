/*
 * Copies server JSON, and decides whether a response body reports success from its success flag,
 * its status and its error entries.
 */
package app.util

import org.json.JSONArray
import org.json.JSONObject

/*
 * Helpers for the JSON the server sends.
 */

/** A copy of the object whose nested objects and arrays are copies too. */
fun JSONObject.deepCopy(): JSONObject = JSONObject(toString())

/**
 * Whether a response body tells of success: it does unless it says "success": false or
 * "status": "error", or carries errors (a non-empty "errors" or "error").
 */
fun isSuccess(response: JSONObject): Boolean {
    // optBoolean falls back to true for a value that is neither a boolean nor "true"/"false". So
    // {"success": "no"} does not fail here.
    if (response.has("success") && !response.optBoolean("success", true)) return false
    if ("error".equals(response.optString("status"), ignoreCase = true)) return false
    return !hasErrors(response.opt("errors")) && !hasErrors(response.opt("error"))
}

/**
 * The strings "null" and "[]" count as no errors. Any other value, even the number 0, counts as an
 * error.
 */
private fun hasErrors(value: Any?): Boolean = when (value) {
    null, JSONObject.NULL -> false
    is JSONArray -> value.length() > 0
    is JSONObject -> value.length() > 0
    is String -> value.isNotEmpty() && value != "null" && value != "[]"
    is Boolean -> value
    else -> true
}
