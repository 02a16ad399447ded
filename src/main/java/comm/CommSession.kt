/*
 * Adds the presenter and heartbeat tracker setters that an owner uses after receiving the session
 * as an event.
 */
package comm

import app.event.ConnectorEvent
import callbacks.Presenter
import signaling.Tracker

/**
 * The call session a connector hands to its owner (as a ConnectorEvent) once joining starts.
 */
interface CommSession : ConnectorEvent {
    fun setAdapter(adapter: Presenter)
    fun setHeartbeatTracker(tracker: Tracker)
}
