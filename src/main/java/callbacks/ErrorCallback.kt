/*
 * Reports an outcome: onSuccess carries no data, and onFailure carries the exception.
 */
package callbacks

interface ErrorCallback {
    fun onSuccess()

    fun onFailure(error: Exception)
}
