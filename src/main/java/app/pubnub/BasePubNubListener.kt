/*
 * PubNub subscribe callback that turns incoming messages into strings for subclasses. The message
 * callback logs the channel, publisher and content on whatever thread PubNub calls it from. It
 * then posts to the main looper, so dispatchMessage and the subclass's handleMessage run on the
 * Android main thread when reached this way. All other callbacks only log. Subclasses supply
 * handleMessage and are attached to the shared client through PubNubManager.addListener.
 */
package app.pubnub

import android.os.Handler
import android.os.Looper

import app.attachment.TdLog

import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult

abstract class BasePubNubListener : SubscribeCallback() {

    companion object {
        private fun log(message: String) {
            // Tags each line with the companion object and prefixes "Status callback:", so
            // message, presence and file lines carry that prefix too.
            TdLog.debug(this@Companion, "Status callback: $message")
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Final so subclasses cannot skip the main-thread hop; they override handleMessage instead.
     */
    final override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        log("Message channel: ${pnMessageResult.channel}")
        log("Message publisher: ${pnMessageResult.publisher}")
        log("Message content: ${pnMessageResult.message}")

        // Returns PubNub's callback thread at once; the payload is handled later on the main
        // thread, in the order the posts were made.
        mainHandler.post {
            dispatchMessage(pnMessageResult)
        }
    }

    // Handle presence events
    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        log("Presence channel: ${pnPresenceEventResult.channel}")
        log("Presence event: ${pnPresenceEventResult.event}")
        log("Presence uuid: ${pnPresenceEventResult.uuid}")
    }

    private fun dispatchMessage(pnMessageResult: PNMessageResult) {
        // Reads the payload as a JSON primitive; a message published as an object or array is
        // passed on as its JSON text.
        val payload = pnMessageResult.message
        val messageContent = if (payload.isJsonPrimitive) payload.asString else payload.toString()
        handleMessage(messageContent)
    }

    /**
     * Receives the text on the main thread; a published string "abc" arrives as abc without
     * quotes, and a number 5 as "5".
     */
    abstract fun handleMessage(message: String)


    override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
        log("UUid callback: $pnChannelMetadataResult")
    }

    override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
        log("File callback: $pnFileEventResult")
    }

    override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        log("Membership callback: $pnMembershipResult")
    }

    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        log("Message action callback: $pnMessageActionResult")
    }

    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        log("Signal callback: $pnSignalResult")
    }

    /**
     * Connection status changes are only logged; no subclass hook is called for them.
     */
    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        log("Status callback: $pnStatus")
    }

    override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
        log("uuid callback: $pnUUIDMetadataResult")
    }

}
