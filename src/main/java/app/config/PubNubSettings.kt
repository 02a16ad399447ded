/*
 * fromJson reads the four keys, and blank optional values become null. Because this is a data
 * class, equality compares channel, auth key, subscribe key and origin, so settings differing in
 * any of them are not equal.
 */
package app.config

import app.json.JsonDeserializer
import org.json.JSONObject

/**
 * The PubNub connection settings the server sends in a screen's `websocket_auth`: the channel to
 * subscribe to, the auth key and the subscribe key, and where given the origin host (reached over plain
 * http). Equal settings mean the same connection.
 */
data class PubNubSettings(
    private val channel: String,
    private val authKey: String?,
    private val subscriberKey: String,
    private val origin: String? = null
) {

    /**
     * The properties are private, so callers read them through these getters.
     */
    fun getChannel(): String = channel

    fun getAuthKey(): String? = authKey

    fun getSubscriberKey(): String = subscriberKey

    fun getOrigin(): String? = origin

    /**
     * getString throws JSONException when channel or subscribe_key is missing. optString returns
     * an empty string for a missing auth_key or origin, and takeIf turns that into null, so an
     * empty value in the JSON counts as absent.
     */
    companion object Factory : JsonDeserializer<PubNubSettings> {
        private const val CHANNEL_KEY = "channel"
        private const val AUTH_KEY = "auth_key"
        private const val SUBSCRIBE_KEY = "subscribe_key"
        private const val ORIGIN_KEY = "origin"

        /** Throws when the channel or the subscribe key is missing. */
        override fun fromJson(rawData: JSONObject) = PubNubSettings(
            channel = rawData.getString(CHANNEL_KEY),
            authKey = rawData.optString(AUTH_KEY).takeIf { it.isNotEmpty() },
            subscriberKey = rawData.getString(SUBSCRIBE_KEY),
            origin = rawData.optString(ORIGIN_KEY).takeIf { it.isNotEmpty() }
        )
    }
}
