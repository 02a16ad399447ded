/*
 * Builds DefaultColorManager instances from raw color ints, from a form field, or from a palette
 * alone. Both convenience methods end in createColorManager, which packs its arguments into a
 * ColorSet and wraps that set with the context.
 */
package app.colors

import android.content.Context
import app.theme.AvatarPalette
import app.util.ColorParser
import app.util.Strings
import com.gardafen.members.sdk.data.FormField

object DefaultColorManagerFactory : ColorManagerFactory {
    
    override fun createColorManager(
        context: Context,
        fieldColor: Int?,
        fieldTextColor: Int?,
        layoutBackgroundColor: Int?,
        layoutBorderColor: Int?,
        palette: AvatarPalette
    ): ColorManager {
        
        // Null arguments stay null in the set, so DefaultColorManager moves on to its other
        // fallbacks and ends at the accent color when all of them are missing.
        val colorSet = ColorSet(
            fieldColor = fieldColor,
            fieldTextColor = fieldTextColor,
            layoutBackgroundColor = layoutBackgroundColor,
            layoutBorderColor = layoutBorderColor,
            palette = palette
        )
        
        return DefaultColorManager(colorSet, context)
    }
    
    /**
     * Creates ColorManager from FormField for convenience
     */
    fun createColorManagerFromField(
        context: Context,
        field: FormField,
        palette: AvatarPalette
    ): ColorManager {
        // Parses the field the same way as ColorSet.fromField, except that the palette must be
        // given here instead of being looked up from the field.
        val layout = field.layout
        
        return createColorManager(
            context = context,
            fieldColor = Strings.parseColor(field.color, context),
            fieldTextColor = Strings.parseColor(field.textColor, context),
            layoutBackgroundColor = layout?.backgroundColor?.let { Strings.parseColor(it, context) },
            layoutBorderColor = layout?.borderColor?.let { ColorParser.parse(it) },
            palette = palette
        )
    }
    
    /**
     * Creates ColorManager with defaults for basic usage
     */
    @JvmStatic
    fun createDefaultColorManager(context: Context, palette: AvatarPalette): ColorManager {
        // All four colors keep their null defaults. colorFor then depends on the palette, on the
        // context's primary, secondary and tertiary colors, and otherwise on the accent color.
        return createColorManager(
            context = context,
            palette = palette
        )
    }
}
