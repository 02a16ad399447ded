package model

/**
 * The video-visit join: how long the trackers wait before retrying a failed call, and the
 * handshake address both trackers post to.
 */
data class CommClientConfig(
    val providerRetryIntervalMs: Long,
    val heartbeatRetryIntervalMs: Long,
    val handshakeUrl: String
)
