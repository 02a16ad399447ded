/*
 * Builds OkHttp calls for the join requests: each map body is turned into JSON through org.json's
 * JSONObject and sent as a POST with an Accept header asking for JSON. The Call comes back
 * unexecuted, so nothing reaches the network until the caller enqueues or executes it.
 */
package app.network

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Makes the HTTP calls of the video join (handshake and polling): each is a POST of a JSON body
 * to a full URL, handed back unsent so the caller enqueues (and may cancel) it.
 */
class NetworkManager(private val client: OkHttpClient = OkHttpClient()) {

    fun post(url: String, body: Map<String, Any?>): Call {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(JSONObject(body).toString().toRequestBody(JSON))
            .build()
        return client.newCall(request)
    }

    fun createCall(url: String, body: Map<String, Any?>): Call = post(url, body)

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
