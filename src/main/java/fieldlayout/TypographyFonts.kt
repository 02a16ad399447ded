/*
 * Turns a TypographyStyle into an SDK FontUtils holding the style's typeface and a whole-pixel
 * size, converting sp through the app context's display metrics.
 */
package fieldlayout

import android.util.TypedValue
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FontUtils

/** Turns a typography style into an SDK font (typeface and pixel size). */
object TypographyFonts {
    private const val DEFAULT_SIZE_SP = 16f

    @JvmStatic
    fun fontFor(style: TypographyStyle): FontUtils {
        val sizeSp = style.fontSize ?: DEFAULT_SIZE_SP
        val context = GardafenSdk.appContext
        // Without an app context, the sp value is used as pixels unscaled; with one, 16 sp at a
        // scaled density of 2 becomes 32 px.
        val px = if (context != null) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
        } else {
            sizeSp
        }
        return FontUtils(style.typeface(), Math.round(px))
    }
}
