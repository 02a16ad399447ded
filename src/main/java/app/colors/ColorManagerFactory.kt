package app.colors

import android.content.Context
import app.theme.AvatarPalette

/**
 * Factory interface for creating ColorManager instances
 */
interface ColorManagerFactory {
    
    /**
     * Creates a ColorManager with the provided parameters
     */
    fun createColorManager(
        context: Context,
        fieldColor: Int? = null,
        fieldTextColor: Int? = null,
        layoutBackgroundColor: Int? = null,
        layoutBorderColor: Int? = null,
        palette: AvatarPalette
    ): ColorManager
}
