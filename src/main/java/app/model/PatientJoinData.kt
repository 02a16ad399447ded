package app.model

/**
 * What a patient needs to join a video visit: the join token, how long the waits may last, and
 * what to do when waiting fails or times out. Poll delays come from the server's handshake
 * (ping_interval).
 */
class PatientJoinData(
    val token: String,
    /**
     * Milliseconds the wait for the provider may stay paused (the app in the background) before
     * it is given up with onProviderWaitFailed.
     */
    val pollingInterval: Long,
    /** Milliseconds the wait for the provider may take in all. */
    val pollingTimeout: Long,
    /** Milliseconds the heartbeat may stay paused before timeoutAction runs. */
    val timeoutDuration: Long,
    val onProviderWaitFailed: () -> Unit,
    val timeoutAction: () -> Unit
)
