/*
 * Lists the four visit states a SessionOwner receives through onStatusChanged.
 */
package session

/**
 * Where the session's owner stands in the visit, as the heartbeat reports it (see
 * TrackerState.toOwnerStatus).
 */
enum class OwnerStatus {
    REMOTE,
    DONE,
    SURVEY,
    WAIT
}
