package app.polling

/**
 * Implementations stop polling when abort is called.
 */
interface PollingAgent<T> {
    fun abort()
}
