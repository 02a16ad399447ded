/*
 * Bridges a heartbeat tracker to the session's owner. setHeartbeatTracker wires the tracker's
 * message and error callbacks and starts the tracker on a private coroutine scope. end cancels
 * that scope.
 */
package comm

import app.connector.toOwnerStatus
import callbacks.Presenter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import logging.Logger
import session.CommSessionBase
import session.SessionOwner
import signaling.Tracker

/**
 * A call session whose heartbeat tracker is started as soon as it is handed over; every state
 * the tracker reports goes to the session owner as an OwnerStatus.
 */
class CommSessionImpl(
    private val sessionOwner: SessionOwner,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher
) : CommSessionBase(), CommSession {
    /**
     * SupervisorJob keeps one failing child from cancelling the scope's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    override fun setAdapter(adapter: Presenter) {
        logger.debug("CommSession: adapter set.")
        super.setAdapter(adapter)
    }

    override fun setHeartbeatTracker(tracker: Tracker) {
        super.setHeartbeatTracker(tracker)
        // The callbacks are set before the launched start runs, so the first state reported
        // already reaches the owner; the message's second argument is ignored.
        tracker.setOnMessage { state, _ -> sessionOwner.onStatusChanged(state.toOwnerStatus()) }
        tracker.setOnError { error -> logger.error("CommSession heartbeat failed: ${error.message}") }
        scope.launch { tracker.start() }
    }

    override fun end() {
        super.end()
        // Cancelling after the base end stops the tracker coroutine, and the scope cannot launch
        // again afterwards.
        scope.cancel()
    }
}
