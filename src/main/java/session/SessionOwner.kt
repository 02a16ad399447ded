/*
 * Receives, through one callback, each OwnerStatus its call session's heartbeat reports.
 */
package session

/**
 * The owner of a call session: told each status the session's heartbeat reports.
 */
interface SessionOwner {
    fun onStatusChanged(status: OwnerStatus)
}
