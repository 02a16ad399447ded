/*
 * Models a text style (weight, sp size, dp line height, colour, italics) and resolves it to a
 * Typeface. Styles come from code, from parse() on a JSON typography object, or from a field
 * layout. typeface() prefers the SDK's loaded faces and falls back to a platform typeface whose
 * style typefaceStyle() derives from the weight.
 */
package fieldlayout

import android.graphics.Typeface
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout
import org.json.JSONObject

/**
 * A text style: the font weight ("light", "regular", "medium", "bold"), the font size in sp, the
 * line height in dp, an optional text colour and italics. Read from a "typography" object
 * ({"fontWeight", "fontSize", "lineHeight", "textColor", "italic"}) or a field layout.
 */
open class TypographyStyle @JvmOverloads constructor(
    @JvmField val fontWeight: String = WEIGHT_REGULAR,
    @JvmField val fontSize: Float? = null,
    @JvmField val lineHeight: Float? = null,
    @JvmField val textColor: String? = null,
    @JvmField val italic: Boolean = false,
) {
    /** The line height in dp, or null to keep the view's own. */
    fun size(): Float? = lineHeight

    /** The SDK typeface of this weight (italic when asked for). */
    fun typeface(): Typeface? {
        // The weight is lowercased, so "Bold" matches; an unknown weight falls through to the
        // regular face.
        val face = when (fontWeight.lowercase()) {
            WEIGHT_LIGHT -> if (italic) GardafenSdk.effraLightItalic else GardafenSdk.effraLight
            WEIGHT_MEDIUM -> if (italic) GardafenSdk.effraMediumItalic else GardafenSdk.effraMedium
            WEIGHT_BOLD -> if (italic) GardafenSdk.effraBoldItalic else GardafenSdk.effraBold
            else -> if (italic) GardafenSdk.effraItalic else GardafenSdk.effra
        }
        // The SDK face is null when it was not loaded; the platform default is then styled to
        // approximate the weight.
        return face ?: Typeface.create(Typeface.DEFAULT, typefaceStyle())
    }

    /** The platform style matching the weight, for when the SDK typefaces are not loaded. */
    fun typefaceStyle(): Int {
        // The platform has no medium weight, so medium is drawn bold in the fallback.
        val bold = fontWeight.lowercase() == WEIGHT_BOLD || fontWeight.lowercase() == WEIGHT_MEDIUM
        return when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
    }

    companion object {
        /**
         * The weight constants are compared against the lowercased weight, so they must stay
         * lowercase.
         */
        const val WEIGHT_LIGHT = "light"
        const val WEIGHT_REGULAR = "regular"
        const val WEIGHT_MEDIUM = "medium"
        const val WEIGHT_BOLD = "bold"

        /** Reads a typography object; null when it names neither a weight nor a size. */
        @JvmStatic
        fun parse(json: JSONObject?): TypographyStyle? {
            if (json == null) return null
            // A blank or missing weight counts as absent.
            val weight = json.optString("fontWeight", "").takeIf { it.isNotBlank() }
            // A present but non-numeric fontSize makes optDouble return NaN, which is treated as
            // absent.
            val size = if (json.has("fontSize")) json.optDouble("fontSize").takeIf { !it.isNaN() }?.toFloat() else null
            // A colour or italic flag alone does not make a style; the object must name a weight
            // or a size.
            if (weight == null && size == null) return null
            val lineHeight = if (json.has("lineHeight")) json.optDouble("lineHeight").takeIf { !it.isNaN() }?.toFloat() else null
            val color = json.optString("textColor", "").takeIf { it.isNotBlank() }
            // A size-only object such as {"fontSize": 18} gets the regular weight.
            return TypographyStyle(weight ?: WEIGHT_REGULAR, size, lineHeight, color, json.optBoolean("italic", false))
        }

        /** The typography a field layout asks for, or null when it asks for none. */
        @JvmStatic
        fun fromLayout(layout: FieldLayout?): TypographyStyle? = layout?.typography
    }
}
