package simple

import adapters.AdapterFactory
import app.connector.toActiveStateResult
import app.connector.toClosedStateResult
import app.connector.toIdleStateResult
import app.connector.toInitialStateResult
import app.task.TaskState
import callbacks.ErrorCallback
import callbacks.Presenter
import comm.CommSessionImpl
import connect.ConnectData
import connector.Connector
import connector.ConnectorHandler
import connector.ConnectorSourceListener
import connector.ResultCallback
import kotlinx.coroutines.Dispatchers
import logging.Logger
import session.SessionOwner

/**
 * Joins a call directly from its connect data, with no waiting for the provider: like the patient
 * join connector, getResult launches an idle connector (and reports the state of any other) and
 * start aborts it. Once the adapter has connected, the owner gets the call session and the
 * listener a success with it.
 */
class SimpleConnector(
    private val callAdapterFactory: AdapterFactory,
    private val connectorOwner: ConnectorHandler,
    private val sessionOwner: SessionOwner,
    private val connectData: ConnectData,
    private val logger: Logger,
    private val onRtcSessionAvailableListener: ConnectorSourceListener
) : Connector {
    private var state = TaskState.IDLE
    private var listener: ResultCallback? = null
    private var adapter: Presenter? = null

    override fun setListener(resultCallback: ResultCallback) {
        listener = resultCallback
    }

    override fun getResult(): Result<Unit> {
        return when (state) {
            TaskState.IDLE -> {
                connect()
                Result.success(Unit)
            }
            TaskState.FINISHED -> toActiveStateResult()
            TaskState.RUNNING -> toClosedStateResult()
            TaskState.ABORTED -> toInitialStateResult()
            TaskState.FAILED -> toIdleStateResult()
        }
    }

    private fun connect() {
        state = TaskState.RUNNING
        val properties = connectData.callProperties
        val adapter = callAdapterFactory.createAdapter(properties.payload.session.adapterType)
        this.adapter = adapter
        onRtcSessionAvailableListener.onSourceAttached(adapter)
        adapter.registerCallback(object : ErrorCallback {
            override fun onSuccess() {
                if (state != TaskState.RUNNING) return
                logger.debug("SimpleConnector: adapter connected.")
                state = TaskState.FINISHED
                val commSession = CommSessionImpl(sessionOwner, logger, Dispatchers.IO)
                commSession.setAdapter(adapter)
                connectorOwner.onConnectorFinished(commSession)
                connectorOwner.onConnectorStarted(this@SimpleConnector)
                listener?.onResult(Result.success(commSession))
            }

            override fun onFailure(error: Exception) {
                if (state != TaskState.RUNNING) return
                logger.error("SimpleConnector: adapter failed to connect: ${error.message}")
                state = TaskState.FAILED
                connectorOwner.onConnectorStarted(this@SimpleConnector)
                listener?.onResult(toIdleStateResult<Unit>())
            }
        })
        adapter.requestData(properties.payload, properties.callOptions, properties.connectionInfo)
    }

    override fun start() {
        logger.debug("SimpleConnector: aborting.")
        state = TaskState.ABORTED
        adapter?.refresh()
        connectorOwner.onConnectorStarted(this)
        listener?.onResult(toInitialStateResult<Unit>())
    }
}
