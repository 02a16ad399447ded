/*
 * Reads tracking data and the readiness flag from a parsed JSON response body.
 */
package app.connector

import model.ProviderData
import org.json.JSONObject

internal fun parseTrackingResponse(responseBody: JSONObject, trackingType: TrackingType): ProviderData? {
    val token = when (trackingType) {
        TrackingType.HEARTBEAT -> responseBody.optString("heartbeat_token")
        TrackingType.PROVIDER -> responseBody.optString("waiting_token")
    }
    val webSocketUrl = responseBody.optString("url")
    // optString yields an empty string for a missing key, so a missing token or url gives null. A
    // missing or zero ping_interval becomes 5000: 0 gives 5000, while 3000 stays 3000.
    return if (token.isNotEmpty() && webSocketUrl.isNotEmpty()) {
        val pingInterval = responseBody.optLong("ping_interval").let {
            if (it != 0L) it else 5000L
        }
        ProviderData(token = token, webSocketUrl = webSocketUrl, pingInterval = pingInterval)
    } else {
        null
    }
}

internal fun isSessionReady(responseBody: JSONObject) =
    responseBody.optString("state") == "session_is_ready"
