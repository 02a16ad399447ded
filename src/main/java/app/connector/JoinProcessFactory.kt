/*
 * Builds the two trackers a patient join needs, each given the same logger and dispatcher and the
 * handshake URL read from the configuration on every call. createRunner yields a ProviderTracker
 * typed as a HeartbeatSource. createWaiter yields a HeartbeatTracker typed as a Tracker. Both get
 * the caller's NetworkManager, join data and shutdown check.
 */
package app.connector

import app.task.TaskFactory
import app.network.NetworkManager
import kotlinx.coroutines.CoroutineDispatcher
import logging.Logger
import model.CommClientConfig
import app.model.PatientJoinData
import signaling.HeartbeatSource
import signaling.HeartbeatTracker
import signaling.ProviderTracker
import signaling.Tracker

class JoinProcessFactory(
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
    private val commClientConfig: CommClientConfig,
) : TaskFactory {

    override fun createRunner(
        networkManager: NetworkManager,
        patientJoinData: PatientJoinData,
        isShuttingDown: () -> Boolean,
    ): HeartbeatSource {
        return ProviderTracker(
            networkManager = networkManager,
            handshakeUrl = commClientConfig.handshakeUrl,
            patientJoinData = patientJoinData,
            isShuttingDown = isShuttingDown,
            logger = logger,
            dispatcher = dispatcher,
        )
    }

    override fun createWaiter(
        networkManager: NetworkManager,
        patientJoinData: PatientJoinData,
        isShuttingDown: () -> Boolean,
    ): Tracker {
        return HeartbeatTracker(
            networkManager = networkManager,
            handshakeUrl = commClientConfig.handshakeUrl,
            patientJoinData = patientJoinData,
            isShuttingDown = isShuttingDown,
            logger = logger,
            dispatcher = dispatcher,
        )
    }
}
