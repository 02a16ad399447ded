/*
 * Declares a content view that takes error and ready callbacks, requests data and refreshes.
 */
package callbacks

import session.CallProperties
import session.SessionPayload

interface ContentView {

    fun registerCallback(callback: ErrorCallback)

    fun requestData(sso: SessionPayload, config: CallProperties, type: String)

    fun setReadyCallback(callback: ReadyCallback)

    fun refresh()
}
