package app.videocall

/**
 * The state of the call a VideoCallController is built with; the Builder starts every call from a
 * fresh one.
 */
class CallState
