package app.connector

import model.ProviderData
import org.json.JSONObject

/** parseTrackingResponse with the response body as receiver, as the trackers call it. */
internal fun JSONObject.parseTrackingResponse(trackingType: TrackingType): ProviderData? =
    parseTrackingResponse(this, trackingType)

/** isSessionReady with the response body as receiver. */
internal fun JSONObject.isSessionReady(): Boolean = isSessionReady(this)
