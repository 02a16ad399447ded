package app.colors

import android.content.Context
import app.attachment.ColorUtils
import app.theme.AvatarPalette
import app.theme.ColorName
import app.util.ColorParser

/**
 * Resolves colors from the palette, falling back to the color set and defaults.
 * Open so that subclasses can specialize color resolution.
 */
open class DefaultColorManager(
    protected val colorSet: ColorSet, 
    protected val context: Context
) : ColorManager {
    
    // Palette is read from the color set on first use
    private val paletteLazy = lazy { colorSet.palette }
    
    /**
     * Order is palette, then the per-name fallback, then the accent color, so the result is never
     * null.
     */
    override fun colorFor(colorName: ColorName): Int {
        // Try palette first
        ColorManager.ColorDefaults.resolveColor(context, colorName, palette)?.let { return it }
        
        // Map ColorName to appropriate fallback values
        val fallbackValue = when (colorName) {
            // Theme colors from ColorUtils win over the field color for the three brand names.
            ColorName.PRIMARY -> ColorParser.parse(ColorUtils.getPrimaryColor(context)) 
                ?: colorSet.fieldColor
            ColorName.SECONDARY -> ColorParser.parse(ColorUtils.getSecondaryColor(context)) 
                ?: colorSet.fieldColor
            ColorName.TERTIARY -> ColorParser.parse(ColorUtils.getTertiaryColor(context)) 
                ?: colorSet.fieldColor
            
            // A null layout background falls through to the field color rather than straight to
            // the accent.
            ColorName.BACKGROUND, ColorName.SELECTED_BACKGROUND -> 
                colorSet.layoutBackgroundColor?.let { ColorParser.parse(it) } ?: colorSet.fieldColor
            
            ColorName.BORDER, ColorName.SELECTED_BORDER -> 
                colorSet.layoutBorderColor?.let { ColorParser.parse(it) } ?: colorSet.fieldColor
            
            ColorName.TEXT, ColorName.TEXT_INPUT, ColorName.ACTION_TEXT, 
            ColorName.ACTION_DISABLE_TEXT, ColorName.AVATAR_TEXT,
            ColorName.TIMESTAMP -> 
                colorSet.fieldTextColor?.let { ColorParser.parse(it) } ?: colorSet.fieldColor
            
            // These colors use the field color
            ColorName.ACTIVE, ColorName.DEFAULT, ColorName.DISABLED, 
            ColorName.OUTLINE, ColorName.TEXT_INPUT_OUTLINE, 
            ColorName.SEPARATOR, ColorName.ARROW, ColorName.FAST_SCROLL,
            ColorName.NEW_MESSAGE -> 
                colorSet.fieldColor
            
            // Avatar background uses the layout background, else the field color
            ColorName.AVATAR_BACKGROUND -> 
                colorSet.layoutBackgroundColor?.let { ColorParser.parse(it) } ?: colorSet.fieldColor
        }
        
        // The chosen fallback is parsed again; if that gives null, the accent color is used.
        return when (fallbackValue) {
            null -> ColorManager.ColorDefaults.getAccentColor()
            else -> ColorParser.parse(fallbackValue) ?: ColorManager.ColorDefaults.getAccentColor()
        }
    }
    
    /**
     * Unlike colorFor, no fallback applies here: an empty palette returns an empty string.
     */
    override fun colorStringFor(colorName: ColorName): String {
        return ColorManager.ColorDefaults.resolveColorString(colorName, palette) ?: ""
    }
    
    /**
     * Protected getters for subclass extension
     */
    /**
     * The palette is read from the color set on first use and cached for later calls.
     */
    protected val palette: AvatarPalette get() = paletteLazy.value
}
