/*
 * Contract for a component whose start suspends and reports a Result.
 */
package signaling

interface HeartbeatSource {
    suspend fun start(): Result<Unit>
    fun stop()
}
