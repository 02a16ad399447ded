/*
 * Decrypts PubNub message text by sending it to a server action and hands the outcome back through
 * callbacks. decrypt builds the request parameters on the caller's thread, runs the HTTP call on
 * one background thread, then posts the response to the main looper, where deliverResult picks the
 * success or error callback. Because the executor has a single thread, requests run one at a time
 * in the order decrypt was called.
 */
package app.pubnub

import android.os.Handler
import android.os.Looper
import android.util.Pair

import app.util.isSuccess

import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.api.ApiRequest
import com.gardafen.members.sdk.api.ApiError as Error
import com.gardafen.members.sdk.data.FieldAction

import org.json.JSONObject

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MessageDecryptor @JvmOverloads constructor(
        private val decryptAction: FieldAction,
        private val urlRequest: ApiRequest,
        private val additionalRequestParams: () -> Map<String, Any>? = { null }
) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun decrypt(
            encryptedMessage: String,
            onSuccess: (JSONObject) -> Unit,
            onError: (Error) -> Unit
    ) {
        val decryptionRequestParams = buildRequestParams(encryptedMessage)
        executor.execute {
            decryptAndDeliver(decryptionRequestParams, onSuccess, onError)
        }
    }

    private fun decryptAndDeliver(
            decryptionRequestParams: HashMap<String, Any?>,
            onSuccess: (JSONObject) -> Unit,
            onError: (Error) -> Unit
    ) {
        val decryptionResponse = sendDecryptRequest(decryptionRequestParams)

        mainHandler.post {
            deliverResult(decryptionResponse, onSuccess, onError)
        }
    }

    private fun deliverResult(
            decryptionResponse: Pair<Boolean, *>,
            onSuccess: (JSONObject) -> Unit,
            onError: (Error) -> Unit
    ) {
        // If the call fails without an Error payload, or returns JSON that does not pass
        // isSuccess, neither callback runs.
        if (isSuccessResponse(decryptionResponse)) {
            onSuccess(decryptionResponse.second as JSONObject)
        } else if (decryptionResponse.second is Error) {
            onError(decryptionResponse.second as Error)
        }
    }

    // Fills the shared urlRequest.params and returns a copy, so a request already queued on the
    // executor does not see changes made by a later call. additionalRequestParams is read on every
    // call and applied after the fixed keys, so an entry it returns named encrypt_message would
    // replace the message.
    private fun buildRequestParams(encryptedMessage: String): HashMap<String, Any?> {
        urlRequest.params.put("encrypt_message", encryptedMessage)
        if (MembersSdk.currentUser != null) urlRequest.params.put("logged_in_member_id", MembersSdk.currentUser.getMemberID())
        additionalRequestParams()?.let { urlRequest.params.putAll(it) }
        decryptAction.data?.let { urlRequest.addData(it) }
        return HashMap(urlRequest.params)
    }

    private fun sendDecryptRequest(decryptionRequestParams: HashMap<String, Any?>): Pair<Boolean, *> =
            MembersSdk.apiClient.makeApiCall(
                    ApiClient.HttpMethod.POST,
                    decryptAction.value,
                    decryptionRequestParams,
                    false
            )

    private fun isSuccessResponse(response: Pair<Boolean, *>) =
            response.first
                    && response.second is JSONObject
                    && isSuccess(response.second as JSONObject)

}
