/*
 * Names five broad kinds of event, from network calls to UI.
 */
package app.attachment

enum class EventCategory {
    NETWORK,
    SCREEN,
    ACTION,
    ACTIVITY,
    UI,

}
