/*
 * Receives a connector when it starts and its event when it finishes.
 */
package connector

import app.event.ConnectorEvent

interface ConnectorHandler {

    fun onConnectorStarted (connector: Connector)

    fun onConnectorFinished (event: ConnectorEvent)

}
