/*
 * Selects which token field parseTrackingResponse reads from a response.
 */
package app.connector

enum class TrackingType {
    PROVIDER, HEARTBEAT
}
