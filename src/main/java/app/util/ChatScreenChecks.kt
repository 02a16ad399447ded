/*
 * Finds fields by name on a chat screen's model and reads the server's blocking flag from the
 * screen data. The screen marks that data once its blocking view is shown. Look-ups return null
 * when nothing matches, logging only for required fields. Flag values are read leniently from
 * booleans, strings or numbers.
 */
package app.util

import app.attachment.AppUtils
import app.attachment.TdLog
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen

/**
 * Look-ups the chat screens make on their screen model: named fields (of the body, the footer
 * and the containers' layouts), and the "blocking" flag of the screen data, set by the server when
 * the chat must stay behind its blocking view (the screen then records in its data that the view
 * was shown).
 */
object ChatScreenChecks {

    private const val BLOCKING_KEY = "blocking"
    private const val BLOCKING_SHOWN_KEY = "blocking_shown"

    /**
     * The field of the screen with the name: the body fields first, then the footer fields, then
     * the fields placed in container layouts. A missing field is logged when it is required.
     */
    @JvmStatic
    fun findField(screen: Screen?, name: String?, required: Boolean): FormField? {
        // A null screen or an empty name gives null without the warning, even for a required
        // field.
        if (screen == null || name.isNullOrEmpty()) return null
        // The footer is searched only when the body has no match, so a name used in both gives the
        // body's field.
        val found = find(screen.fields, name) ?: find(screen.footerFields, name)
        if (found == null && required) {
            TdLog.warn(this, "findField: no field named $name on ${screen.name}")
        }
        return found
    }

    /**
     * The search is depth-first: a field's container fields, and theirs in turn, are searched
     * before the next field of the same list.
     */
    private fun find(fields: List<FormField>?, name: String): FormField? {
        fields ?: return null
        for (field in fields) {
            if (field.name == name) return field
            for (layout in field.fieldLayouts.orEmpty()) {
                find(layout.containerFields, name)?.let { return it }
            }
        }
        return null
    }

    /** Whether the screen data asks for the blocking view. */
    @JvmStatic
    fun isBlocking(screen: Screen?): Boolean = isTrue(AppUtils.getScreenValue(screen, BLOCKING_KEY))

    /** Whether the screen must show its blocking view instead of its chat. */
    @JvmStatic
    fun isBlockingRequired(screen: Screen?): Boolean = isBlocking(screen)

    /** Records in the screen data that the blocking view is shown. */
    @JvmStatic
    fun markBlockingShown(screen: Screen?) {
        screen?.data?.put(BLOCKING_SHOWN_KEY, true)
    }

    /**
     * "TRUE" and "1" count as true, but "yes" does not. A number is truncated first, so 0.5 is
     * false and 2 is true.
     */
    private fun isTrue(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        is Number -> value.toInt() != 0
        else -> false
    }
}
