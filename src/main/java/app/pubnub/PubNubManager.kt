/*
 * Process-wide holder for one PubNub client built from PubNubSettings, plus helpers that read
 * websocket settings and fetch actions from a screen's values. initialize must run first: until it
 * creates a client, addListener and removeListener do nothing. Calling it again with equal
 * settings keeps the current client, while different settings unsubscribe the old channel and
 * replace the client with one subscribed to the new channel. JSON read from a screen passes
 * through the registered JSONObject deserializer when one exists; otherwise it is used as is.
 */
package app.pubnub

import app.attachment.ActionParser
import app.attachment.AppUtils
import app.attachment.TdLog

import app.config.PubNubSettings

import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry

import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNReconnectionPolicy
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.Screen

import org.json.JSONObject

object PubNubManager {
    private var pubNubSettings: PubNubSettings? = null
    private var pubNub: PubNub? = null

    @JvmStatic
    fun initialize(pubNubSettings: PubNubSettings) {

        // Without the library the client stays null, so later listener calls have no effect.
        if (!AppUtils.isPubNubAvailable()) {
            TdLog.error(this@PubNubManager, "PubNub library is NOT in the classpath")
            return
        }

        if (this.pubNubSettings != pubNubSettings) {
            val oldSettings = this.pubNubSettings
            if (oldSettings != null && pubNub != null) {
                unsubscribeChannel(pubNub!!, oldSettings.getChannel())
            }
            this.pubNubSettings = pubNubSettings
            pubNub = createPubNub(pubNubSettings)
        }
    }

    @JvmStatic
    fun extractFetchDataAction(screen: Screen, legacyActionKey: String): FieldAction? {
        val webSocketDataJson = AppUtils.getScreenValue(screen, "websocket_data")
        val webSocketData: JSONObject? = if (webSocketDataJson is JSONObject) {
            deserializeJson(webSocketDataJson)
        } else {
            null
        }
        // Example: if websocket_data is absent or lacks fetch_data_action, the screen value under
        // legacyActionKey is used instead; when that value is not a JSONObject, the result is
        // null.
        var fetchDataJson = webSocketData?.optJSONObject("fetch_data_action")
        if (webSocketData == null || fetchDataJson == null) {
            val legacyFetchDataJson = AppUtils.getScreenValue(screen, legacyActionKey)
            fetchDataJson = if (legacyFetchDataJson is JSONObject) {
                deserializeJson(legacyFetchDataJson)
            } else {
                null
            }
        }

        return fetchDataJson?.let { ActionParser.parse(it) }
    }

    @JvmStatic
    fun extractWebsocketAuth(screen: Screen): PubNubSettings? {
        val settings = AppUtils.getScreenValue(screen, "websocket_auth")
        val json: JSONObject? = if (settings is JSONObject) {
            deserializeJson(settings)
        } else {
            null
        }
        return json?.let { PubNubSettings.Factory.fromJson(it) }
    }

    /**
     * Returns the input unchanged when no deserializer is registered, after logging why, or when
     * the deserializer returns null.
     */
    private fun deserializeJson(settings: JSONObject): JSONObject = runCatching {
        JsonDeserializerRegistry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
            ?: throw IllegalStateException(
                    "No [${JsonDeserializer::class.simpleName}] found for class " +
                            "${JSONObject::class}. It should be added manually to " +
                            "${JsonDeserializerRegistry::class.qualifiedName}" +
                            ".jsonDeserializableMap"
            )
    }.onFailure { e ->
        TdLog.error(JsonDeserializerRegistry, e.message)
    }.getOrNull()
        ?.fromJsonOrNull(settings)
        ?: settings

    @JvmStatic
    fun addListener(basePubNubListener: BasePubNubListener) {
        // Needs initialize to have created a client first; otherwise the listener is not attached
        // anywhere.
        pubNub?.addListener(basePubNubListener)
    }

    @JvmStatic
    fun removeListener(basePubNubListener: BasePubNubListener) {
        pubNub?.removeListener(basePubNubListener)
    }

    private fun createPubNub(pubNubSettings: PubNubSettings): PubNub {
        val pubnub = PubNub(buildConfiguration(pubNubSettings))
        subscribeChannel(pubnub, pubNubSettings.getChannel())
        return pubnub
    }

    private fun buildConfiguration(pubNubSettings: PubNubSettings): PNConfiguration {
        val configuration = PNConfiguration(pubNubSettings.getChannel())
        configuration.authKey = pubNubSettings.getAuthKey()
        configuration.setSubscribeKey(pubNubSettings.getSubscriberKey())
        configuration.setReconnectionPolicy(PNReconnectionPolicy.LINEAR)
        pubNubSettings.getOrigin()?.let { configuration.setOrigin(it).setSecure(false) }

        return configuration
    }

    private fun subscribeChannel(pubnub: PubNub, channel: String) {
        // Skips a channel that is already subscribed, so repeated calls do not issue a second
        // subscribe.
        if (pubnub.getSubscribedChannels().contains(channel)) {
            return
        }

        pubnub.subscribe()
            .channels(listOf(channel))
            .execute()
    }


    private fun unsubscribeChannel(pubNub: PubNub, channel: String) {
        // Counterpart of subscribeChannel: it only unsubscribes a channel the client currently
        // holds.
        if (pubNub.subscribedChannels.contains(channel).not()) {
            return
        }

        pubNub.unsubscribe()
            .channels(listOf(channel))
            .execute()
    }

}
