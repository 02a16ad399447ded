/*
 * Notified with the ConnectorSource once one is attached.
 */
package connector

import app.source.ConnectorSource

interface ConnectorSourceListener {

    fun onSourceAttached (source: ConnectorSource)

}
