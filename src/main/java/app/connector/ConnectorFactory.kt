/*
 * Builds the connectors handed out through ConnectorProvider, giving each one the adapter factory
 * and logger held here plus the owners supplied by the caller. createConnector returns a
 * SimpleConnector for a ConnectData. createPatientJoinConnector returns a PatientJoinConnector,
 * typed as a TaskHost, which also receives the dispatcher and the signaling TaskFactory. Each call
 * builds a new instance, and nothing is cached here.
 */
package app.connector

import app.task.TaskFactory
import app.task.TaskHost
import adapters.AdapterFactory as CallAdapterFactory
import com.gardafen.commclient.connectors.patient.PatientJoinConnector
import connect.ConnectData
import connector.Connector
import connector.ConnectorHandler
import connector.ConnectorSourceListener
import core.ConnectorProvider
import kotlinx.coroutines.CoroutineDispatcher
import logging.Logger
import app.model.PatientJoinData
import session.SessionOwner
import simple.SimpleConnector

/**
 * The dispatcher and the signaling factory go only to patient join connectors; SimpleConnector
 * gets neither.
 */
internal class ConnectorFactory(
    private val callAdapterFactory: CallAdapterFactory,
    private val signalingFactory: TaskFactory,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : ConnectorProvider {

    override fun createConnector(
        connectData: ConnectData,
        connectorOwner: ConnectorHandler,
        sessionOwner: SessionOwner,
        onRtcSessionAvailableListener: ConnectorSourceListener
    ): Connector {
        logger.debug("Creating new instance of SimpleConnector")
        return SimpleConnector(
            callAdapterFactory = callAdapterFactory,
            connectorOwner = connectorOwner,
            sessionOwner = sessionOwner,
            connectData = connectData,
            logger = logger,
            onRtcSessionAvailableListener = onRtcSessionAvailableListener
        )
    }

    override fun createPatientJoinConnector(
        patientJoinData: PatientJoinData,
        sessionOwner: SessionOwner,
        connectorOwner: ConnectorHandler
    ): TaskHost {
        logger.debug("Creating new instance of PatientJoinConnector.")
        return PatientJoinConnector(
            logger = logger,
            dispatcher = dispatcher,
            adapterFactory = callAdapterFactory,
            signalingFactory = signalingFactory,
            patientJoinData = patientJoinData,
            connectorOwner = connectorOwner,
            sessionOwner = sessionOwner
        )
    }
}
