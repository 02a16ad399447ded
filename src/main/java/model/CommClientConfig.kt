package model

/** Timing of the video-visit join: how long the trackers wait before retrying a failed call. */
data class CommClientConfig(
    val providerRetryIntervalMs: Long,
    val heartbeatRetryIntervalMs: Long
)
