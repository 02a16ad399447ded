/*
 * Waits for a provider to join: it posts the patient token to the handshake URL, parses tracking
 * data from the reply, then polls the returned ping URL until a reply says the session is ready.
 * start() suspends across both phases. It resumes with success when polling ends on a ready
 * session, or with failure on a missing body, an error or a shutdown signal. The polling agent and
 * the coroutine scope are shared with stop(), which aborts the agent and cancels the scope.
 */
package signaling

import app.connector.CallCallback
import app.connector.TrackingType
import app.connector.isSessionReady
import app.connector.parseJsonBody
import app.connector.parseTrackingResponse
import logging.Logger
import app.model.PatientJoinData
import app.network.NetworkManager
import app.polling.CoroutinePollingAgent
import app.polling.PollingAgent
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile
import okhttp3.Response

internal class ProviderTracker(
    private val networkManager: NetworkManager,
    private val handshakeUrl: String,
    private val patientJoinData: PatientJoinData,
    private val isShuttingDown: () -> Boolean,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher
) : HeartbeatSource {

    /**
     * A SupervisorJob keeps one failed child from cancelling the scope; stop() cancels the whole
     * scope, which ends any polling launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var activeRequest: PollingAgent<Response>? = null

    override suspend fun start(): Result<Unit> {
        logger.debug("ProviderTracker: waitForProvider() called")
        // The handshake runs on the IO dispatcher, and the same callback is registered both for
        // the response and for cancellation of this suspension.
        val handshakeResponse = withContext(Dispatchers.IO) {
            val body = mapOf("token" to patientJoinData.token)
            val call = networkManager.createCall(handshakeUrl, body)
            suspendCancellableCoroutine<Response> { continuation ->
                val callback = CallCallback(call, continuation)
                call.enqueue(callback)
                continuation.invokeOnCancellation(callback)
            }
        }

        val handshakeJson = handshakeResponse.parseJsonBody()
        // A null handshake body or null parsed tracking data makes start() return a failure
        // carrying IllegalArgumentException, and no polling starts.
        val trackingData = handshakeJson?.let {
            logger.debug("Provider waiting handshake response body: $it")
            it.parseTrackingResponse(TrackingType.PROVIDER)
        } ?: return Result.failure(IllegalArgumentException())

        // Two paths can resume this waiter: onTerminate with a failure, or flow completion with
        // its outcome.
        return suspendCancellableCoroutine { continuation ->
            val pollingAgent = CoroutinePollingAgent<Response>(
                action = {
                    val body = mapOf("token" to trackingData.token)
                    val call = networkManager.createCall(trackingData.pingUrl, body)
                    suspendCancellableCoroutine<Response> { requestContinuation ->
                        val callback = CallCallback(call, requestContinuation)
                        call.enqueue(callback)
                        requestContinuation.invokeOnCancellation(callback)
                    }
                },
                isShuttingDown = { isShuttingDown() },
                onShutdownAction = {
                    continuation.resume(Result.failure(Throwable()))
                    patientJoinData.onProviderWaitFailed()
                },
                logger = logger
            )

            // Kept so that stop() can abort the agent.
            activeRequest = pollingAgent

            val flow = pollingAgent.poll(
                trackingData.pollDelayMillis,
                patientJoinData.pollingInterval,
                patientJoinData.pollingTimeout
            )

            // Poll until the provider session is ready; completion of the flow releases the waiter.
            var bodyMissing = false
            flow
                .map {
                    val json = it.parseJsonBody()
                    json?.let { logger.debug("Provider waiting response body: $it") }
                    json
                }
                .takeWhile {
                    // Polling stops at the first null body, which is flagged here, or at the first
                    // ready session; bodies that arrive as not ready, not ready, ready end the
                    // flow normally and start() succeeds.
                    if (it == null) bodyMissing = true
                    it != null && !it.isSessionReady()
                }
                .onCompletion { cause ->
                    if (!continuation.isCompleted)
                        continuation.resume(
                            if (cause == null && !bodyMissing) Result.success(Unit)
                            else Result.failure(cause ?: IllegalArgumentException())
                        )
                }
                .flowOn(Dispatchers.IO)
                .launchIn(scope)
        }
    }

    override fun stop() {
        logger.debug("ProviderTracker: stop() called")

        activeRequest?.abort()
        // Cancelling the scope completes the flow with a cancellation cause, so a still-pending
        // start() resumes with that failure.
        scope.coroutineContext.cancel()
    }
}
