/*
 * Callback with a single no-argument method, onComplete, that returns nothing.
 */
package callbacks

interface ReadyCallback {
    fun onComplete()
}
