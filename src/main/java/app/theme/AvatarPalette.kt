/*
 * Holds one palette's colour strings keyed by colour name and looks them up by ColorName key. A
 * lookup returns either the raw string or the parsed colour, and a blank string counts as absent.
 */
package app.theme

import android.content.Context
import app.util.ColorParser

/**
 * A set of named colours sent by the server (see palette.PaletteManager). A colour the palette
 * does not name, or cannot be parsed, gives null so callers apply their own fallback.
 */
class AvatarPalette(val id: String, colors: Map<String, String>) {

    /**
     * A copy, so later changes to the caller's map do not reach the palette.
     */
    private val colors: Map<String, String> = colors.toMap()

    val isEmpty: Boolean
        get() = colors.isEmpty()

    /** The colour string for [colorName] as the server sent it, or null. */
    fun colorString(colorName: ColorName): String? = colors[colorName.key]?.takeIf { it.isNotBlank() }

    /** The parsed colour for [colorName], or null. */
    @Suppress("UNUSED_PARAMETER")
    fun color(context: Context, colorName: ColorName): Int? = ColorParser.parse(colorString(colorName))

    companion object {
        // A palette with no colours, so every lookup on it gives null.
        @JvmField
        val EMPTY = AvatarPalette("", emptyMap())
    }
}
