/*
 * Deserializers are looked up by exact KClass. Only JSONObject is registered at first, and it maps
 * an object to itself; other types must add their entries to this mutable map.
 */
package app.json

import org.json.JSONObject
import kotlin.reflect.KClass

/**
 * The deserializers looked up by the type a JSON value should become. A value the server sends as
 * an object where a plain value is expected is read through the deserializer of that type.
 */
object JsonDeserializerRegistry {
    /**
     * deserializers is the same map object, so an entry added under either name is seen through
     * both.
     */
    @JvmField
    val jsonDeserializableMap: MutableMap<KClass<*>, JsonDeserializer<*>> = mutableMapOf(
        JSONObject::class to object : JsonDeserializer<JSONObject> {
            // Asking for a JSONObject returns the very object given.
            override fun fromJson(rawData: JSONObject): JSONObject = rawData
        },
    )

    /** The same map, under the name some callers use. */
    @JvmField
    val deserializers: MutableMap<KClass<*>, JsonDeserializer<*>> = jsonDeserializableMap

    /** Reads [fromJsonObject] as a [T] with the registered deserializer; null when none is registered or it fails. */
    inline fun <reified T : Any> from(fromJsonObject: JSONObject): T? = fromJsonOrNull<T>(fromJsonObject)

    /** Reads [rawData] as a [T] with the registered deserializer; null when none is registered or it fails. */
    inline fun <reified T : Any> fromJsonOrNull(rawData: JSONObject): T? {
        // A subclass of a registered type does not match. The unchecked cast holds only while each
        // entry maps a class to a deserializer of that same class.
        @Suppress("UNCHECKED_CAST")
        val deserializer = jsonDeserializableMap[T::class] as JsonDeserializer<T>? ?: return null
        // Failures inside the deserializer also give null.
        return deserializer.fromJsonOrNull(rawData)
    }
}
