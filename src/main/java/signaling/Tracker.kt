/*
 * Contract for a startable tracker reporting messages and errors through handlers.
 */
package signaling

interface Tracker {
    suspend fun start()
    fun stop()
    fun setOnMessage(callback: (TrackerState, String?) -> Unit)
    fun setOnError(callback: (Exception) -> Unit)
}
