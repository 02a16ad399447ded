/*
 * Repeatedly waits, runs an action and emits its result into a flow until a global time limit
 * passes or a shutdown signal has lasted beyond its own limit. The flow stores its collector's Job
 * in the shared job field, which abort cancels. In the shutdown case, onShutdownAction runs on its
 * dispatcher before the collector cancels itself.
 */
package app.polling

import logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class CoroutinePollingAgent<T>(private val action: suspend () -> T, private val isShuttingDown: suspend () -> Boolean,
    private val onShutdownAction: suspend()-> Unit, private val onShutdownActionDispatcher: CoroutineDispatcher = Dispatchers.Default, val logger: Logger) : PollingAgent<T> {
    /**
     * Null until a flow returned by poll starts collecting, so abort does nothing before then.
     */
    private var job: Job? = null

    override fun abort() {
        logger.debug("CoroutineIPollingAgent: abort() called")
        job?.cancel()
    }
    /**
     * Times are in milliseconds. Any earlier poll is cancelled first, and each collection records
     * its own job so abort cancels the latest collector.
     */
    fun poll(delay: Long, shuttingDownTimeout: Long, globalTimeout: Long): Flow<T> {
        logger.debug("CoroutineIPollingAgent: poll() called with: delay = $delay, shuttingDownTimeout = $shuttingDownTimeout, globalTimeout = $globalTimeout")
        abort()
        return flow {
            job = coroutineContext[Job]
            val startedAt = System.currentTimeMillis()
            var shutdownStartedAt: Long? = null
            while (coroutineContext.isActive) {
                logger.debug("CoroutineIPollingAgent: poll(): polling...")
                val shuttingDown = isShuttingDown()
                if (shuttingDown && shutdownStartedAt == null) {
                    shutdownStartedAt = System.currentTimeMillis()
                } else if (!isShuttingDown()) {
                    shutdownStartedAt = null
                }
                // Polling stops once the shutdown has lasted too long or the global timeout has passed
                val withinShutdownTimeout = shutdownStartedAt == null || (System.currentTimeMillis() - shutdownStartedAt) <= shuttingDownTimeout
                if (withinShutdownTimeout &&
                    (System.currentTimeMillis() - startedAt) <= globalTimeout) {
                    // Deadlines are checked before the delay, so the last action can finish up to
                    // one delay plus its own run time after the global timeout.
                    delay(delay)
                    emit(action())
                } else {
                    // Only an expired shutdown runs onShutdownAction; a global timeout just
                    // aborts.
                    if (!withinShutdownTimeout) {
                        withContext(onShutdownActionDispatcher) {
                            onShutdownAction()
                        }
                    }
                    // Cancels this collector's own job, so the isActive check ends the loop.
                    abort()
                }
            }
        }
    }

}
