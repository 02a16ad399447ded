/*
 * fromJsonOrNull turns any exception thrown by fromJson, not just JSONException, into null.
 */
package app.json

import org.json.JSONObject

/** Builds a value of type [T] from the server's JSON object. */
interface JsonDeserializer<T> {
    /** Reads the value; throws when the object does not hold one. */
    fun fromJson(rawData: JSONObject): T

    /** Reads the value, or null when the object does not hold one. */
    fun fromJsonOrNull(rawData: JSONObject): T? = try {
        fromJson(rawData)
    } catch (e: Exception) {
        null
    }
}
