/*
 * Each extension ignores its Connector receiver and returns a failed Result of any type T carrying
 * one fixed Connector exception, so a caller can return it directly.
 */
package app.connector

import connector.Connector

internal fun <T> Connector.toInitialStateResult(): Result<T> {
    return Result.failure(Connector.ConnectorAbortedException())
}

internal fun <T> Connector.toIdleStateResult(): Result<T> {
    return Result.failure(Connector.ConnectorFailedException())
}

internal fun <T> Connector.toActiveStateResult(): Result<T> {
    return Result.failure(Connector.ConnectorFinishedException())
}

internal fun <T> Connector.toClosedStateResult(): Result<T> {
    return Result.failure(Connector.ConnectorAlreadyRunningException())
}
