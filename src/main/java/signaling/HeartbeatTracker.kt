/*
 * Posts the patient's join token to the handshake URL and, if the reply parses as a heartbeat
 * tracking response, starts a polling agent that repeatedly posts that response's token to its
 * endpoint. Each poll response body is parsed and logged. The handshake runs in the caller's
 * coroutine, while polling is launched into the tracker's own scope. stop() aborts the agent and
 * cancels that scope. Install the error handler before start() so that handshake failures reach
 * it.
 */
package signaling

import app.connector.CallCallback
import app.connector.TrackingType
import app.connector.parseJsonBody
import app.connector.parseTrackingResponse
import logging.Logger
import app.model.PatientJoinData
import app.network.NetworkManager
import app.polling.CoroutinePollingAgent
import app.polling.PollingAgent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Response

class HeartbeatTracker(
    private val networkManager: NetworkManager,
    private val handshakeUrl: String,
    private val patientJoinData: PatientJoinData,
    private val isShuttingDown: () -> Boolean,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher
) : Tracker {
    private var onMessage: ((TrackerState, String?) -> Unit)? = null
    /**
     * Invoked only when the handshake reply cannot be parsed; if it is null, that failure is only
     * logged.
     */
    private var onError: ((Exception) -> Unit)? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the others; stop() cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Set only after a successful handshake, so it stays null if the handshake fails.
     */
    private var pendingCall: PollingAgent<Response>? = null

    override suspend fun start() {
        logger.debug("HeartbeatTracker: start() called")
        // start() suspends here until the handshake call completes or the caller's coroutine is
        // cancelled.
        val response = withContext(Dispatchers.IO) {
            val call = networkManager.post(
                handshakeUrl,
                mapOf("token" to patientJoinData.token)
            )
            // Turns the enqueued call into a suspension; the same CallCallback is also registered
            // as the cancellation handler.
            suspendCancellableCoroutine { continuation ->
                val callback = CallCallback(call, continuation)
                call.enqueue(callback)
                continuation.invokeOnCancellation(callback)
            }
        }

        // Without a valid handshake response no heartbeat polling is started.
        val handshakeResponse = response.parseJsonBody()
            ?.also { body -> logger.debug("Heartbeat handshake response body: $body") }
            ?.parseTrackingResponse(TrackingType.HEARTBEAT) ?: run {
            // Reports the error to the caller; pendingCall stays null, so stop() only cancels the
            // scope.
            logger.debug("HeartbeatTracker: handshake response missing or invalid")
            onError?.invoke(IllegalStateException("Heartbeat handshake response missing or invalid"))
            return
        }

        // Polls use the endpoint and token returned by the handshake, not the original URL and
        // join token.
        val pollingAgent = CoroutinePollingAgent(
            logger = logger,
            action = {
                val pollCall = networkManager.post(
                    handshakeResponse.endpoint,
                    mapOf("token" to handshakeResponse.token)
                )
                suspendCancellableCoroutine { continuation ->
                    val callback = CallCallback(pollCall, continuation)
                    pollCall.enqueue(callback)
                    continuation.invokeOnCancellation(callback)
                }
            },
            isShuttingDown = { isShuttingDown() },
            onShutdownAction = { patientJoinData.timeoutAction.invoke() }
        ).also { pendingCall = it }

        // The overall timeout is Long.MAX_VALUE, so polling runs until stopped or shut down; the
        // join data's timeoutDuration is passed as the shutting-down timeout.
        pollingAgent
            .poll(
                delay = handshakeResponse.pollDelayMillis,
                shuttingDownTimeout = patientJoinData.timeoutDuration,
                globalTimeout = Long.MAX_VALUE
            )
            .onEach { loopResponse ->
                loopResponse
                    .parseJsonBody()
                    ?.also { body -> logger.debug("Heartbeat response body: $body") }
            }
            .flowOn(Dispatchers.IO)
            .launchIn(scope)
    }

    /**
     * Does not cancel a handshake still running in start(), because that runs in the caller's
     * coroutine. Once the scope is cancelled, anything later launched into it is cancelled
     * immediately.
     */
    override fun stop() {
        logger.debug("HeartbeatTracker: stop() called")
        pendingCall?.abort()
        scope.coroutineContext.cancel()
    }

    override fun setOnMessage(handler: (TrackerState, String?) -> Unit) {
        onMessage = handler
    }

    /**
     * Replaces any earlier handler.
     */
    override fun setOnError(handler: (Exception) -> Unit) {
        onError = handler
    }
}
