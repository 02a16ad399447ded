package serialization

/** The deserializers of app.json under the name some callers use. */
typealias JsonDeserializable<T> = app.json.JsonDeserializer<T>
