/*
 * Declares the two builders used to start joining a call. One returns a Connector built from
 * connect data, its owners and a listener. The other returns a TaskHost built from patient join
 * data.
 */
package core

import app.model.PatientJoinData
import app.task.TaskHost
import connect.ConnectData
import connector.Connector
import connector.ConnectorHandler
import connector.ConnectorSourceListener
import session.SessionOwner

/**
 * Builds the connectors that join a call: a direct one from connect data, and the patient join
 * connector that first waits for the provider.
 */
interface ConnectorProvider {
    fun createConnector(
        connectData: ConnectData,
        connectorOwner: ConnectorHandler,
        sessionOwner: SessionOwner,
        onRtcSessionAvailableListener: ConnectorSourceListener
    ): Connector

    fun createPatientJoinConnector(
        patientJoinData: PatientJoinData,
        sessionOwner: SessionOwner,
        connectorOwner: ConnectorHandler
    ): TaskHost
}
