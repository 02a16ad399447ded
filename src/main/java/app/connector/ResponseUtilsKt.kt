/*
 * Helpers that turn a successful OkHttp body into JSON and map tracker states onto session owner
 * states.
 */
package app.connector

import okhttp3.Response
import org.json.JSONObject
import session.OwnerStatus
import signaling.TrackerState

internal fun Response.parseJsonBody(): JSONObject? {
    // Error responses and empty bodies give null; a body that is not JSON makes the JSONObject
    // constructor throw.
    return if (isSuccessful) {
        body?.string()?.takeIf { it.isNotEmpty() }?.let {
            JSONObject(it)
        }
    } else {
        null
    }
}

internal fun TrackerState.toOwnerStatus() = when (this) {
    TrackerState.DONE -> OwnerStatus.DONE
    TrackerState.REMOTE -> OwnerStatus.REMOTE
    TrackerState.SURVEY -> OwnerStatus.SURVEY
    TrackerState.WAIT -> OwnerStatus.WAIT
}
