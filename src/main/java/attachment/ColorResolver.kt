/*
 * Resolves in up to three steps and stops at the first that works: colour literal, then colour
 * resource, then black.
 */
package attachment

import android.content.Context
import android.graphics.Color

/**
 * Turns a colour string of a field into a colour: "#RRGGBB" / "#AARRGGBB", a colour name Android
 * knows ("red"), or the name of a colour resource of the app. Unknown names give black.
 */
object ColorResolver {
    @JvmStatic
    fun resolve(context: Context, color: String): Int {
        val value = color.trim()
        if (value.isEmpty()) return Color.BLACK
        // A bare hex string of six or eight digits gets a "#" in front, so "ff8800" parses as
        // "#ff8800".
        val hex = if (!value.startsWith("#") && value.length in setOf(6, 8) && value.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) "#$value" else value
        try {
            return Color.parseColor(hex)
        } catch (e: IllegalArgumentException) {
            // not a colour literal: try a colour resource below
        }
        // getIdentifier gives 0 when the app has no colour resource of that name.
        val id = context.resources.getIdentifier(value, "color", context.packageName)
        if (id != 0) {
            return context.resources.getColor(id, context.theme)
        }
        return Color.BLACK
    }
}
