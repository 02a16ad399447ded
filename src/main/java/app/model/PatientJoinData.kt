package app.model

/**
 * What a patient needs to join a video visit: the join token, how to poll while waiting for the
 * provider and for the heartbeat, and what to do when waiting fails or times out.
 */
class PatientJoinData(
    val token: String,
    /** Milliseconds between polls while waiting for the provider. */
    val pollingInterval: Long,
    /** Milliseconds the provider wait may take before it is given up. */
    val pollingTimeout: Long,
    /** How many heartbeat calls may fail in a row. */
    val maxRetries: Int,
    /** Milliseconds the heartbeat may go without an answer. */
    val timeoutDuration: Long,
    val onProviderWaitFailed: () -> Unit,
    val timeoutAction: () -> Unit
)
