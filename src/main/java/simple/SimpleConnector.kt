/*
 * Satisfies the Connector interface with empty operations, so a caller that starts it gets no
 * callback and a null result.
 */
package simple

import adapters.AdapterFactory
import connect.ConnectData
import connector.Connector
import connector.ConnectorHandler
import connector.ConnectorSourceListener
import connector.ResultCallback
import logging.Logger
import session.SessionOwner

/**
 * The connector that ConnectorFactory.createConnector builds to join a call directly from its
 * connect data. Calls are joined through the patient join connector; nothing asks for this one,
 * so it holds no connection and reports none.
 */
class SimpleConnector(
    callAdapterFactory: AdapterFactory,
    connectorOwner: ConnectorHandler,
    sessionOwner: SessionOwner,
    connectData: ConnectData,
    logger: Logger,
    onRtcSessionAvailableListener: ConnectorSourceListener
) : Connector {

    /**
     * The callback is not kept, so it is never called.
     */
    override fun setListener(resultCallback: ResultCallback) {}

    /**
     * Always null; no connection result is produced.
     */
    override fun getResult(): Any? = null

    override fun start() {}
}
