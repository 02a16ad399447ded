/*
 * Receives a connector's result, which may be any value or null.
 */
package connector

interface ResultCallback {

    fun onResult(result: Any?)

}
