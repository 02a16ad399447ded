package model

/**
 * What the server answers to a waiting-room or heartbeat handshake: the token to send on each
 * poll, the URL to poll, and the time between polls in milliseconds.
 */
data class ProviderData(
    val token: String,
    val webSocketUrl: String,
    val pingInterval: Long
) {
    /** The URL the polls are sent to. */
    val endpoint: String get() = webSocketUrl

    /** The URL the pings are sent to. */
    val pingUrl: String get() = webSocketUrl

    /** Milliseconds between polls. */
    val pollDelayMillis: Long get() = pingInterval
}
