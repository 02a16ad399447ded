/*
 * Filters a field's event-state entries down to the ones for a single event name.
 */
package app.util

import org.json.JSONArray

/**
 * An action event of a field (e.g. "onMarkerSelect"): the event its "actionEventStates" entries
 * ({event, states}) are keyed by.
 */
class ActionEventState(val event: String) {

    /** The entries of [eventStates] that this event sets; empty when none matches. */
    fun matching(eventStates: JSONArray?): JSONArray {
        val matches = JSONArray()
        if (eventStates == null) return matches
        for (i in 0 until eventStates.length()) {
            // Entries that are not JSON objects are skipped, and matching entries keep their
            // order.
            val entry = eventStates.optJSONObject(i) ?: continue
            if (entry.optString("event") == event) matches.put(entry)
        }
        return matches
    }
}
