/*
 * Reads a field's action event states, preferring a replacement stored in the field's data over
 * the array in its JSON; a data entry that is not a JSONArray falls back to the JSON. A screen can
 * store that replacement or drop it.
 */
package app.util

import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray

/*
 * The event states of a field: its "actionEventStates" ([{event, states}]), the screen states that
 * each of its action events sets. A screen that rewrites them for the current item (a templated
 * list, the pharmacy map) keeps the rewritten ones in the field's data, so that the field's JSON
 * stays as the server sent it.
 */

private const val ACTION_EVENT_STATES = "actionEventStates"

/** The field's event states: the ones set by [resetEventStates], else those of its JSON; null without any. */
fun FormField.actionDestinations(): JSONArray? =
    data?.get(ACTION_EVENT_STATES) as? JSONArray ?: json?.optJSONArray(ACTION_EVENT_STATES)

/** Replaces the field's event states; null drops the replaced ones (the JSON's count again). */
fun FormField.resetEventStates(states: JSONArray?) {
    // A field without a data map keeps nothing, so its JSON states stay in use.
    val data = data ?: return
    if (states == null) {
        data.remove(ACTION_EVENT_STATES)
    } else {
        data[ACTION_EVENT_STATES] = states
    }
}
