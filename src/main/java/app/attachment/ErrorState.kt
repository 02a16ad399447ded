/*
 * Holds a single in-memory error flag, starting false, for any class that must satisfy ErrorAware.
 */
package app.attachment

open class ErrorState : ErrorAware {
    private var errorStatus = false

    override fun setErrorStatus(status: Boolean) {
        errorStatus = status
    }

    override fun hasErrorStatus(): Boolean {
        return errorStatus
    }
}
