/*
 * Exposes app.connector's Connector extensions as top-level functions that take the connector as
 * an argument, for callers that prefer that form. Each body calls the imported extension with the
 * connector as receiver, not itself, so there is no recursion; the result is passed back
 * unchanged.
 */
package results

import app.connector.toActiveStateResult
import app.connector.toClosedStateResult
import app.connector.toIdleStateResult
import app.connector.toInitialStateResult
import connector.Connector

/**
 * The failure a connector reports for a start or result request in each of its states (see
 * app.connector's Connector extensions); a failure fits any result type.
 */
fun toInitialStateResult(connector: Connector): Result<Nothing> = connector.toInitialStateResult()

fun toIdleStateResult(connector: Connector): Result<Nothing> = connector.toIdleStateResult()

fun toActiveStateResult(connector: Connector): Result<Nothing> = connector.toActiveStateResult()

fun toClosedStateResult(connector: Connector): Result<Nothing> = connector.toClosedStateResult()
