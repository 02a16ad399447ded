/*
 * Boolean error status for views. By default any message, even whitespace, sets the status, and
 * null or empty clears it.
 */
package app.attachment

/** A view that can show that its value is in error. */
interface ErrorAware {
    fun setErrorStatus(status: Boolean)

    fun hasErrorStatus(): Boolean

    /** Shows [errorMessage]; a message puts the view in the error status, null or empty clears it. */
    fun setErrorMessage(errorMessage: String?) {
        setErrorStatus(!errorMessage.isNullOrEmpty())
    }
}
