/*
 * Builds a HeartbeatSource through createRunner and a Tracker through createWaiter. Both take the
 * same network manager, join data and networkCheck function.
 */
package app.task

import app.network.NetworkManager
import app.model.PatientJoinData
import signaling.HeartbeatSource
import signaling.Tracker

interface TaskFactory {
  fun createRunner(
    networkManager: NetworkManager,
    patientJoinData: PatientJoinData,
    networkCheck: () -> Boolean
  ): HeartbeatSource


  fun createWaiter(
    networkManager: NetworkManager,
    patientJoinData: PatientJoinData,
    networkCheck: () -> Boolean
  ): Tracker
}
