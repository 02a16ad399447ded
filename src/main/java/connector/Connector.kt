/*
 * Contract for a startable unit of work that hands its result to a listener, with
 * IllegalStateException types for running, finished, aborted and failed states.
 */
package connector

interface Connector {

    fun getResult(): Any?
    fun setListener(resultCallback: ResultCallback)
    fun start()

    class ConnectorAlreadyRunningException : IllegalStateException("Connector already running.")
    class ConnectorFinishedException : IllegalStateException("Connector has finished.")
    class ConnectorAbortedException : IllegalStateException("Connector has been aborted.")
    class ConnectorFailedException : IllegalStateException("Connector has failed.")

}
