/*
 * Keeps the current media adapter and heartbeat tracker. setHeartbeatTracker stops the previous
 * tracker before replacing it, and end stops and forgets the current one. The adapter is only
 * stored here; end leaves it set.
 */
package session

import callbacks.Presenter
import signaling.Tracker

/**
 * A live call session: it holds the media adapter of the call and the heartbeat tracker that
 * keeps the visit alive, and stops the tracker when it is replaced or the session ends.
 */
abstract class CommSessionBase {
    protected var currentAdapter: Presenter? = null
    protected var currentTracker: Tracker? = null

    open fun setAdapter(adapter: Presenter) {
        currentAdapter = adapter
    }

    open fun setHeartbeatTracker(tracker: Tracker) {
        // Stopped first so the replaced tracker is not left running by this class.
        currentTracker?.stop()
        currentTracker = tracker
    }

    open fun end() {
        currentTracker?.stop()
        // Cleared, so a second end call finds nothing to stop.
        currentTracker = null
    }
}
