package app.polling

/**
 * Implementations stop polling when abort2 is called.
 */
interface PollingAgent<T> {
    fun abort2()
}
