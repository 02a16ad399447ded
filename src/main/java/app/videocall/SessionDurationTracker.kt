/*
 * Keeps a live participant count and two timestamps on one instance, so each join needs a matching
 * leave for the logged span to be right.
 */
package app.videocall

import logging.Logger
import java.util.concurrent.TimeUnit

/**
 * Counts the participants of the call and logs how long the call had company: from the first
 * participant joining until the last one left. A first participant arriving later than the
 * connection timeout after the call started is logged as well.
 */
class SessionDurationTracker(
    private val logger: Logger?,
    timeUnit: TimeUnit,
    connectionTimeout: Int
) {
    /**
     * Example: TimeUnit.SECONDS and 30 give 30000 ms.
     */
    private val connectionTimeoutMs = timeUnit.toMillis(connectionTimeout.toLong())
    private val createdAt = System.currentTimeMillis()
    private var participants = 0
    private var joinedAt = 0L
    private var anyJoined = false

    fun onParticipantJoined() {
        val now = System.currentTimeMillis()
        // Checked only before the first join ever. With a 30 s timeout, a first join after 45.8 s
        // logs "45 s", since the seconds are cut down, not rounded.
        if (!anyJoined && now - createdAt > connectionTimeoutMs) {
            logger?.info("First participant joined after ${(now - createdAt) / 1000} s, over the connection timeout")
        }
        anyJoined = true
        // Timing restarts each time the room goes from empty to one participant.
        if (participants == 0) {
            joinedAt = now
        }
        participants++
    }

    fun onParticipantLeft() {
        // A leave with nobody counted is ignored, so the count never drops below zero.
        if (participants == 0) {
            return
        }
        participants--
        if (participants == 0) {
            logger?.info("Session with participants lasted ${(System.currentTimeMillis() - joinedAt) / 1000} s")
        }
    }
}
