/*
 * Defines a callback that reports how an action launched from a field progresses: loading, failure
 * with a message, or completion.
 */
package listener

/**
 * Told how an action launched from a field goes: while it loads, when it fails (with the message to
 * show), and when it is done and the field's own action should run.
 */
interface ActionResultListener {

    fun onError(message: String?)

    fun onLoading(loading: Boolean)

    fun onActionTriggered()
}
