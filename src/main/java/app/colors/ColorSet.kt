/*
 * Holds the optional field and layout colors together with a palette, and builds such a set from a
 * form field. DefaultColorManager reads these colors as fallbacks when its palette gives no color.
 */
package app.colors

import android.content.Context
import app.theme.AvatarPalette
import app.util.ColorParser
import app.util.Strings
import com.gardafen.members.sdk.data.FormField
import palette.PaletteManager
import palette.getPaletteId

/**
 * Immutable data structure for color configuration
 */
data class ColorSet(
    val fieldColor: Int? = null,
    val fieldTextColor: Int? = null,
    val layoutBackgroundColor: Int? = null,
    val layoutBorderColor: Int? = null,
    val palette: AvatarPalette
) {
    companion object {
        /**
         * Creates ColorSet from FormField data
         */
        fun fromField(
            context: Context,
            field: FormField? = null,
            palette: AvatarPalette = PaletteManager.getPalette(field?.getPaletteId().orEmpty())
        ): ColorSet {
            // A null field gives a set where all four colors stay null and only the palette is
            // filled. The palette parameter defaults to the one PaletteManager returns for the
            // field's palette id, but a caller may pass its own.
            return field?.let { 
                // The color, text color and background are parsed by Strings.parseColor with the
                // context, while the border is parsed by ColorParser.parse without it. A missing
                // layout leaves both layout colors null.
                ColorSet(
                    fieldColor = Strings.parseColor(it.color, context),
                    fieldTextColor = Strings.parseColor(it.textColor, context),
                    layoutBackgroundColor = it.layout?.backgroundColor?.let { bg -> 
                        Strings.parseColor(bg, context) 
                    },
                    layoutBorderColor = it.layout?.borderColor?.let { border -> 
                        ColorParser.parse(border) 
                    },
                    palette = palette
                )
            } ?: ColorSet(palette = palette)
        }
    }
}
