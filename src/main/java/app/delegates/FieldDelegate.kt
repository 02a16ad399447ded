/*
 * The screen implements these; performAction takes a possibly null action and field, while
 * sendAction needs an action.
 */
package app.delegates

import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField

/**
 * What a field view asks of the screen that shows it: run its action, send an action with
 * parameters, open a link from its text.
 */
interface FieldDelegate {
    fun performAction(action: FieldAction?, field: FormField?)
    fun sendAction(action: FieldAction, params: Any?)
    fun openLink(url: String?)
}
