/*
 * Hands out one shared instance, which returns the SDK face, or the system default face while the
 * SDK face is null.
 */
package fieldlayout

import android.graphics.Typeface
import com.gardafen.members.sdk.GardafenSdk

/** Gives the typeface of inline text such as link spans: the SDK regular face. */
class FontProvider private constructor() {

    fun getTypeface(): Typeface = GardafenSdk.effra ?: Typeface.DEFAULT

    companion object {
        private val instance = FontProvider()

        @JvmStatic
        fun getInstance(): FontProvider = instance
    }
}
