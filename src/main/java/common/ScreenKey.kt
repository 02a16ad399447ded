/*
 * Pairs each screen moment with the key string its tracking data uses.
 */
package common

/** The moments of a screen that its "screenTracking" data can attach a tracking event to. */
enum class ScreenKey(val key: String) {

    LOAD("onLoad"),
    APPEAR("onAppear"),
    DISAPPEAR("onDisappear")

}
