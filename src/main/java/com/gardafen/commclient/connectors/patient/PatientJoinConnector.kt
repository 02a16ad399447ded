/*
 * Runs a patient's join into a call as a one-shot task. getResult launches a coroutine that runs a
 * heartbeat runner from the task factory. When the runner succeeds, the coroutine creates a
 * CommSessionImpl, awaits the call properties from joinSessionWaiter, then builds an adapter and
 * suspends until its ErrorCallback answers. One state field moves from IDLE to RUNNING and then to
 * FINISHED, ABORTED or FAILED, and it decides whether getResult launches anything. Failures are
 * rethrown into the scope, where ConnectorExceptionHandler marks the connector FAILED and reports
 * to the owner and joinListener.
 */
package com.gardafen.commclient.connectors.patient

import adapters.AdapterFactory
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import session.CallProperties
import session.SessionPayload
import comm.CommSession
import comm.CommSessionImpl
import connector.ConnectorCallback
import connector.ConnectorHandler
import connector.ConnectorSourceListener
import connector.ResultCallback
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.Logger
import callbacks.ErrorCallback
import callbacks.Presenter
import app.network.NetworkManager
import app.model.PatientJoinData
import results.toActiveStateResult
import results.toClosedStateResult
import results.toIdleStateResult
import results.toInitialStateResult
import session.CommSessionBase
import session.SessionOwner
import signaling.HeartbeatSource
import signaling.Tracker
import app.task.TaskCallback
import app.task.TaskFactory
import app.task.TaskHost
import app.task.TaskState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

class PatientJoinConnector(
    private val dispatcher: CoroutineDispatcher,
    private val patientJoinData: PatientJoinData,
    private val adapterFactory: AdapterFactory,
    private val signalingFactory: TaskFactory,
    private val connectorOwner: ConnectorHandler,
    private val sessionOwner: SessionOwner,
    private val logger: Logger
) : TaskHost, DefaultLifecycleObserver {

    /**
     * Registered under the CoroutineExceptionHandler key, so the scope's coroutines use it as
     * their handler. It reaches back into this connector to change state and notify listeners.
     */
    private val exceptionHandler = ConnectorExceptionHandler(CoroutineExceptionHandler, this)
    /**
     * No Job is passed, so CoroutineScope adds one. Every launch and async here is its child,
     * which is what lets start cancel them all through cancelChildren.
     */
    private val scope = CoroutineScope(dispatcher + exceptionHandler)
    private val heartbeatState: NetworkManager = NetworkManager()
    /**
     * Started during construction, so exceptionHandler and scope must stay declared above this
     * property. It suspends until joinSessionCallback is invoked with the call properties, and
     * obtainConnectData awaits it.
     */
    private val joinSessionWaiter: Deferred<CallProperties> = launchJoinSessionWaiterAsync()

    /**
     * Set only while the waiter is suspended and cleared when the waiter is cancelled. Invoking it
     * resumes the waiter, but ensureActive throws first if the waiter's coroutine is no longer
     * active.
     */
    private var joinSessionCallback: ((CallProperties) -> Unit)? = null
    /**
     * Kept so that start can cancel it and cancelLaunchedJob can check that it is still active.
     */
    private var launchedJob: Job? = null
    private var commSession: CommSessionBase? = null

    private var state: TaskState = TaskState.IDLE
    /**
     * The runner from createTracker, kept so that start can stop it while it is still running.
     */
    private var connectorTracker: HeartbeatSource? = null
    /**
     * Read through the { paused } lambdas handed to the factory, so trackers see the current value
     * rather than the value at creation.
     */
    private var paused = false

    var sessionListener: ConnectorSourceListener? = null
        private set
    var stateListener: ConnectorCallback? = null
        private set
    var joinListener: ResultCallback? = null
        private set
    var connectorListener: TaskCallback? = null
        private set

    override fun onPause(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onPause(owner)
        paused = true
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
        paused = false
    }

    override fun setCallback(callback: TaskCallback) {
        connectorListener = callback
    }

    override fun setListener(listener: ResultCallback) {
        joinListener = listener
    }

    // Aborts the connector and reports the aborted result to the listener.
    override fun start() {
        logger.debug("Aborting connector.")
        // Once ABORTED, getResult never launches again and returns the initial-state result
        // instead.
        state = TaskState.ABORTED

        connectorTracker?.stop()
        launchedJob?.cancel()
        // Also cancels joinSessionWaiter, whose cancellation handler clears joinSessionCallback.
        // Any later await on it throws CancellationException.
        scope.coroutineContext.cancelChildren()
        connectorOwner.onConnectorStarted(this)

        joinListener?.onResult(toInitialStateResult(this))
        logger.debug("Aborting connection finished.")
    }

    // Launches the connector when idle, otherwise reports the current state.
    override fun getResult(): Result<Unit> {
        // Only IDLE launches work; every other state maps to a fixed result helper without side
        // effects.
        return when (state) {
            TaskState.IDLE -> {
                logger.debug("Launching connector.")
                launchedJob = launchConnector()
                Result.success(Unit)
            }
            TaskState.FINISHED -> toActiveStateResult(this)
            TaskState.RUNNING -> toClosedStateResult(this)
            TaskState.ABORTED -> toInitialStateResult(this)
            TaskState.FAILED -> toIdleStateResult(this)
        }
    }

    private fun launchConnector(): Job {
        // Set before launching, so a second getResult call, even one made before the coroutine
        // runs, gets the closed-state result instead of launching twice.
        state = TaskState.RUNNING

        return scope.launch {
            val heartbeatTracker = createTracker()
            // Suspends until the runner produces its result.
            val result = heartbeatTracker.start()

            heartbeatTracker.stop()
            // Throws CancellationException if start cancelled the job while the runner was active,
            // so no listener hears of success after an abort.
            cancelLaunchedJob()

            // A failed runner result is rethrown so that the scope's exception handler records
            // FAILED and reports it.
            result.onSuccess {
                logger.debug("Provider arrived successfully.")
                connectorListener?.onComplete()

                joinSession()
            }.onFailure { throw it }
        }
    }

    private fun launchJoinSessionWaiterAsync(): Deferred<CallProperties> {
        return scope.async {
            // The cancellation handler is installed before the callback, so a cancel at any point
            // leaves joinSessionCallback null.
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { joinSessionCallback = null }
                joinSessionCallback = { joinSessionData: CallProperties ->
                    ensureActive()
                    continuation.resume(joinSessionData)
                }
            }
        }
    }

    private suspend fun joinSession() {
        val commSession = createCommSession()
        // Listeners receive the session before it has an adapter; joinRtcSession attaches the
        // adapter later.
        stateListener?.onConnectorReady(commSession)

        val joinSessionData = obtainConnectData()
        // Checkpoint after the possibly long wait for join data, so an abort during the wait stops
        // the join here.
        cancelLaunchedJob()

        val connected = joinRtcSession(joinSessionData, commSession)
        cancelLaunchedJob()

        onJoinFinished(connected, commSession)
    }

    private fun onJoinFinished(connected: Result<Presenter>, commSession: CommSession) {
        connected.onSuccess {
            state = TaskState.FINISHED

            logger.debug("Connected to RTC Session.")
            // A second tracker, built by createWaiter over the same heartbeatState, takes over
            // heartbeat tracking once the call is live.
            val tracker = createHeartbeatTracker()

            logger.debug("Transferring heartbeatTracker to commSession.")
            commSession.setHeartbeatTracker(tracker)

            // The owner receives the session first and is then told that this connector is done,
            // before joinListener gets the success.
            connectorOwner.onConnectorFinished(commSession)
            connectorOwner.onConnectorStarted(this)

            joinListener?.onResult(Result.success(commSession))
        }.onFailure { throw it }
    }

    private suspend fun obtainConnectData(): CallProperties {
        val result = joinSessionWaiter.await()
        logger.debug("JoinSession data arrived.")
        return result
    }

    private fun createCommSession(): CommSession {
        logger.debug("Creating CommSession (without adapter).")
        val commSession = CommSessionImpl(sessionOwner, logger, dispatcher)
        this.commSession = commSession
        return commSession
    }

    private fun createTracker(): HeartbeatSource {
        // The runner shares heartbeatState with the later waiter and reads paused live through the
        // lambda.
        val tracker = signalingFactory.createRunner(heartbeatState, patientJoinData) { paused }
        this.connectorTracker = tracker
        return tracker
    }

    private fun createHeartbeatTracker(): Tracker {
        logger.debug("Creating heartbeatTracker.")
        return signalingFactory.createWaiter(heartbeatState, patientJoinData) { paused }
    }

    private fun connectAdapter(adapter: Presenter, joinedData: CallProperties) {
        logger.debug("Calling connectCall on adapter.")

        val callOptions = joinedData.callOptions

        adapter.requestData(joinedData.payload, callOptions, joinedData.connectionInfo)
    }

    private suspend fun joinRtcSession(joinedData: CallProperties, commSession: CommSession): Result<Presenter> {
        cancelLaunchedJob()
        logger.debug("Joining RTC Session.")

        // The adapter type comes from payload.session.adapterType.
        val adapter = createAdapter(joinedData.payload)

        commSession.setAdapter(adapter)
        sessionListener?.onSourceAttached(adapter)

        // The callback is registered before connectAdapter requests data, so a result reported
        // during requestData still resumes this continuation. Cancelling the wait calls
        // adapter.refresh.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { adapter.refresh() }

            adapter.registerCallback(
                createConnectCallback(continuation, adapter)
            )

            connectAdapter(adapter, joinedData)
        }
    }

    private fun createAdapter(payload: SessionPayload): Presenter {
        return adapterFactory.createAdapter(payload.session.adapterType)
    }

    private fun createConnectCallback(
        continuation: CancellableContinuation<Result<Presenter>>,
        adapter: Presenter
    ): ErrorCallback {
        return object: ErrorCallback {

            override fun onFailure(error: Exception) {
                logger.error("Adapter failed to connect.")
                // Checks the launched job before resuming; an inactive job throws here instead of
                // resuming.
                cancelLaunchedJob()
                // Resumes with the same idle-state result the exception handler reports, rather
                // than throwing from the adapter's callback.
                continuation.resume(toIdleStateResult(this@PatientJoinConnector))
            }
            override fun onSuccess() {
                logger.debug("Adapter V/A connected.")
                cancelLaunchedJob()
                // The adapter itself is the success value, which onJoinFinished passes on as the
                // Presenter result.
                continuation.resume(Result.success(adapter))
            }
        }
    }

    // Throws a CancellationException when the launched job is no longer active.
    private fun cancelLaunchedJob() {
        // With no launched job yet this does nothing.
        launchedJob?.ensureActive()
    }

    private class ConnectorExceptionHandler(key: CoroutineContext.Key<*>, private val connector: PatientJoinConnector) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        /**
         * Runs for exceptions that escape launchConnector's coroutine, including runner and join
         * failures rethrown there.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            connector.logger.error("${connector.javaClass.simpleName} failed with exception: ${exception.message}")

            // FAILED makes later getResult calls return the idle-state result instead of
            // relaunching.
            connector.state = TaskState.FAILED
            connector.connectorOwner.onConnectorStarted(connector)

            connector.joinListener?.onResult(toIdleStateResult(connector))
        }
    }

}
