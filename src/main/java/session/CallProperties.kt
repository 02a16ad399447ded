/*
 * Bundles the session payload and the connection string. callOptions returns the same object, so
 * the options and the properties are always one and the same.
 */
package session

/**
 * The data a patient joins a call with: the session payload, the connection info the adapter
 * connects with, and the call options. The properties are themselves the call options the
 * adapter is configured with (callOptions).
 */
class CallProperties(
    val payload: SessionPayload,
    val connectionInfo: String
) {
    val callOptions: CallProperties
        get() = this
}
