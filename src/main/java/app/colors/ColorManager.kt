package app.colors

import android.content.Context
import android.graphics.Color
import app.attachment.ColorUtils
import app.theme.AvatarPalette
import app.theme.ColorName
import palette.isPaletteNotEmpty

interface ColorManager {
    
    /**
     * Provides default color constants for use in color management
     */
    companion object ColorDefaults {
        /**
         * Both defaults fall back to white if their string cannot be parsed.
         */
        private val defaultColor = ColorUtils.parseColorOrDefault("0x77F300", Color.WHITE)
        private val accentColor = ColorUtils.parseColorOrDefault("#5B2F91", Color.WHITE)
        
        fun getDefaultColor() = defaultColor
        fun getAccentColor() = accentColor

        /**
         * The color colorFor gives when neither the palette nor the fallbacks define one (the
         * accent color), so callers can tell it apart and apply their own default.
         */
        fun undefinedColor() = accentColor
        
        /**
         * Resolves a color from the palette, or null when the palette is empty
         */
        fun resolveColor(context: Context, colorName: ColorName, palette: AvatarPalette): Int? {
            // An empty palette yields null so callers can apply their own fallback chain.
            return if (palette.isPaletteNotEmpty()) {
                palette.color(context, colorName)
            } else null
        }
        
        /**
         * Common helper for resolving color strings with palette support
         */
        fun resolveColorString(colorName: ColorName, palette: AvatarPalette): String? {
            // Same empty-palette rule as resolveColor, applied to the string form of the color.
            return if (palette.isPaletteNotEmpty()) {
                palette.colorString(colorName)
            } else null
        }
    }
    
    /**
     * Implementations must always return a color; no null result is allowed here.
     */
    fun colorFor(colorName: ColorName): Int
    fun colorStringFor(colorName: ColorName): String
}
