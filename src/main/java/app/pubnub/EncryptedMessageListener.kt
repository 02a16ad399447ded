/*
 * Listener that passes each message's text to a MessageDecryptor; subclasses get either the
 * decrypted JSONObject or the API error, both on the main thread.
 */
package app.pubnub

import com.gardafen.members.sdk.api.ApiError as Error

import org.json.JSONObject

abstract class EncryptedMessageListener(private val decryptManager: MessageDecryptor) : BasePubNubListener() {

    override fun handleMessage(message: String) {
        decryptManager.decrypt(message, ::onMessageDecrypted, ::onDecryptionError)
    }

    abstract fun onMessageDecrypted(decryptResult: JSONObject)

    abstract fun onDecryptionError(apiError: Error)
}
