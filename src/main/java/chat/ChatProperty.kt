/*
 * Carries one property change for a chat field; the value is kept as text whatever the type, and
 * both value and data may be null.
 */
package chat

import org.json.JSONObject

/**
 * A change sent to a chat field: which property to set, its value as text, and extra data
 * (e.g. "fieldOptionName" naming the option it applies to).
 */
class ChatProperty(val type: PropertyType, val value: String?, val data: JSONObject?) {

    enum class PropertyType {
        TEXT,
        IMAGE,
        TINT_COLOR,
        CLEAR_INPUT,
        IS_SELECTED,
        IS_ERROR_STATUS
    }
}
