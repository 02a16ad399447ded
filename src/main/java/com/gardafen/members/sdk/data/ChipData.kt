/*
 * Turns a suggestion-chip field's options array into immutable ChipData values. The array form
 * walks the entries and hands each object to the object form, which reads the label, value,
 * selection flag, the two actions through ActionParser and the event-state list. The source object
 * is kept as rawData next to the parsed values. Nothing is shared between calls, so the factories
 * can be called in any order.
 */
package com.gardafen.members.sdk.data

import app.attachment.ActionParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * One suggestion chip of a "suggestionChips" field (an entry of its "options"): the label, the
 * value the field reports while the chip is selected, whether it starts selected, the action a tap
 * runs, the action of its dismiss icon (no icon without one), and the event states it sends.
 */
class ChipData(
    val title: String?,
    val optionValue: String?,
    val isSelected: Boolean,
    val action: FieldAction?,
    val dismissAction: FieldAction?,
    val actionEventStates: List<EventStates>?,
    val rawData: JSONObject,
) {
    /** The screen states an event sets: an entry of "actionEventStates" ({event, states}). */
    class EventStates(val event: String?, val states: JSONArray)

    companion object Factory {
        /**
         * Reads every object of the array ({title, value, selected, action, dismissAction,
         * actionEventStates}); other entries are skipped.
         */
        @JvmStatic
        fun fromJson(array: JSONArray): List<ChipData> {
            // Chips come out in the array's order; an empty or all-non-object array gives an empty
            // list, not null.
            val chips = mutableListOf<ChipData>()
            for (i in 0 until array.length()) {
                // Entries that are not objects, such as strings, numbers or JSON null, are skipped
                // without leaving a gap, so list indexes need not match array indexes.
                array.optJSONObject(i)?.let { chips.add(fromJson(it)) }
            }
            return chips
        }

        /**
         * Missing keys do not fail: title and value become null, selected becomes false, and
         * actionEventStates stays null when the key is absent but becomes an empty list for an
         * empty array.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): ChipData = ChipData(
            title = stringOrNull(json, "title"),
            optionValue = stringOrNull(json, "value"),
            isSelected = json.optBoolean("selected", false),
            action = ActionParser.parse(json.optJSONObject("action")),
            dismissAction = ActionParser.parse(json.optJSONObject("dismissAction")),
            actionEventStates = json.optJSONArray("actionEventStates")?.let { parseEventStates(it) },
            rawData = json,
        )

        /**
         * Entries that are not objects are dropped, and an entry without an event name is still
         * kept, with a null event.
         */
        private fun parseEventStates(array: JSONArray): List<EventStates> {
            val states = mutableListOf<EventStates>()
            for (i in 0 until array.length()) {
                val entry = array.optJSONObject(i) ?: continue
                // A missing "states" array becomes a fresh empty JSONArray, so callers can loop
                // over states without a null check.
                states.add(EventStates(stringOrNull(entry, "event"), entry.optJSONArray("states") ?: JSONArray()))
            }
            return states
        }

        /**
         * isNull is true both for an absent key and for JSON null, so both give null; any other
         * value comes back as its text, e.g. 5 gives "5".
         */
        private fun stringOrNull(json: JSONObject, key: String): String? =
            if (json.isNull(key)) null else json.optString(key)
    }
}
