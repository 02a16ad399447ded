/*
 * Builds a label's text style from a form field's params, data and layout. Colour and bold are
 * read once at construction and may then be overridden through their setters. Every other query
 * reads the field again on each call, and a null field yields the defaults.
 */
package formlabel

import android.content.Context
import android.graphics.Color
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.Padding
import fieldlayout.TextAlign

/**
 * The text style of a label field, read from its params and layout: text, alignment, colour,
 * bold / all-caps / alternate style, maximum lines, wrapping and link style. Without a field, the
 * defaults (left-aligned dark text).
 */
class TextStyle(private val context: Context, private val field: FormField?) {

    /**
     * Colour is resolved once here; later changes to the field do not reach it, only setColor
     * does.
     */
    private var color: Int = resolveColor()
    /**
     * Bold starts from the param and can then be overridden by setBold.
     */
    private var bold: Boolean = has("TDFieldOptionBold")

    private fun has(param: String): Boolean = field?.params?.contains(param) == true

    private fun resolveColor(): Int {
        // A non-blank textColor takes precedence over color; blank values are skipped.
        val raw = field?.textColor?.takeIf { it.isNotBlank() } ?: field?.color?.takeIf { it.isNotBlank() }
        raw?.let {
            try {
                // A bare hex value gets a "#" prefix, so "ff0000" parses like "#ff0000".
                return Color.parseColor(if (it.startsWith("#")) it else "#$it")
            } catch (e: IllegalArgumentException) {
                // not a colour literal: default below
            }
        }
        // Reached when no colour is given or it cannot be parsed.
        return DEFAULT_TEXT_COLOR
    }

    /** The label text: the field's title, else its text. */
    fun text(): CharSequence? = field?.title?.takeIf { it.isNotBlank() } ?: field?.text

    /**
     * A textAlign from the layout wins over params; if both center and right params are set,
     * center wins.
     */
    fun align(): TextAlign = field?.layout?.textAlign ?: when {
        has("TDFieldOptionCenter") || has("TDFieldOptionAlignCenter") -> TextAlign.CENTER
        has("TDFieldOptionRight") || has("TDFieldOptionAlignRight") -> TextAlign.RIGHT
        else -> TextAlign.LEFT
    }

    fun layout(): FieldLayout? = field?.layout

    fun padding(): Padding? = field?.layout?.innerPadding

    /** True when the label's links are drawn in the link colour. */
    fun hasLinkStyle(): Boolean = field?.links?.isNotEmpty() == true

    fun textColor(): Int = color

    fun setColor(color: Int) {
        this.color = color
    }

    fun isAllCaps(): Boolean = has("TDFieldOptionAllCaps")

    fun isBold(): Boolean = bold

    fun setBold(bold: Boolean) {
        this.bold = bold
    }

    fun isAlternate(): Boolean = has("TDFieldOptionAlternateFont")

    /**
     * "maxLines" is tried before "max_lines"; a string value is parsed as an int, so "3" gives 3
     * and "abc" gives null.
     */
    fun maxLines(): Number? = (field?.data?.get("maxLines") ?: field?.data?.get("max_lines"))?.let {
        when (it) {
            is Number -> it
            else -> it.toString().toIntOrNull()
        }
    }

    /**
     * Zero or a negative value counts as no limit.
     */
    fun hasMaxLines(): Boolean = maxLines()?.toInt()?.let { it > 0 } == true

    /**
     * A single-line label is treated as wrapping its width too.
     */
    fun wrapsWidth(): Boolean = has("TDFieldOptionWrapWidth") || has("TDFieldOptionSingleLine")

    fun wrapsHeight(): Boolean = has("TDFieldOptionWrapHeight")

    /**
     * The right param makes the label end-aligned even when the layout's textAlign says otherwise.
     */
    fun isAlignedEnd(): Boolean = align() == TextAlign.RIGHT || has("TDFieldOptionRight")

    companion object {
        /** Dark grey body text. */
        const val DEFAULT_TEXT_COLOR = -12303292
    }
}
