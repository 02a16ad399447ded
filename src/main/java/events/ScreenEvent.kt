/*
 * Names the field events a screen can track; a click is the only one.
 */
package events

/**
 * Events a screen's fields report to their screen for tracking.
 */
enum class ScreenEvent {
    ON_CLICK_EVENT
}
