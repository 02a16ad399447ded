/*
 * Defines the four states a tracker can be in.
 */
package signaling

enum class TrackerState {
    REMOTE,
    DONE,
    SURVEY,
    WAIT
}
