package app.videocall

import org.json.JSONObject

/**
 * Told about the session's participant events: how many participants the room has after the
 * event, and the info of the stream concerned, if any.
 */
interface SessionEventListener {
    enum class SessionEventType {
        CONNECT,
        DISCONNECT
    }

    class SessionEventData(
        val participantCount: Int,
        val info: JSONObject?
    )

    fun onSessionEvent(type: SessionEventType, data: SessionEventData)
}
