/*
 * Implemented by the screen; both the event and its data may be null.
 */
package app.delegates

import app.event.AppEvent
import app.event.EventSource

/**
 * What a screen's parts ask of the screen itself: deliver an app event to it.
 */
interface ScreenDelegate {
    fun sendEvent(event: AppEvent?, data: java.util.HashMap<EventSource, Any>?)
}
