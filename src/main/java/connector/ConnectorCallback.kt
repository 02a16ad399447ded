/*
 * Called with a ConnectorEvent once a connector is ready.
 */
package connector

import app.event.ConnectorEvent

interface ConnectorCallback {

    fun onConnectorReady (event: ConnectorEvent)

}
