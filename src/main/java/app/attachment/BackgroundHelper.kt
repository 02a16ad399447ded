/*
 * Turns a field's colour and optional server layout into drawing decisions. create classifies the
 * colour against the SDK theme to pick a BackgroundStyle. createBackground builds one
 * StateDrawable whose per-state styles all derive from a single fill colour. Both read a layout
 * colour through parse, which accepts a value without "#" and yields null for text it cannot read,
 * so a bad layout value falls back to the caller's colour.
 */
package app.attachment

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout
import display.DensityUtils
import fieldlayout.BackgroundStyle

/** Builds the backgrounds of buttons and call-to-action fields. */
object BackgroundHelper {

    /**
     * The kind of background a field has: PRIMARY when its colour (the layout's backgroundColor,
     * else [color]) is the SDK primary colour, PLAIN when it is the screen background (white or
     * transparent), SECONDARY otherwise.
     */
    @JvmStatic
    fun create(color: Int, layout: FieldLayout?): BackgroundDrawable {
        val layoutColor = layout?.backgroundColor?.takeIf { it.isNotBlank() }?.let { parse(it) }
        val effective = layoutColor ?: color
        return when {
            // The non-zero test keeps an unset theme colour (0) from matching PRIMARY. A
            // transparent effective colour such as 0 then lands on PLAIN through its zero alpha.
            GardafenSdk.primaryColor != 0 && effective == GardafenSdk.primaryColor -> BackgroundStyle.PRIMARY
            effective == Color.WHITE || Color.alpha(effective) == 0 -> BackgroundStyle.PLAIN
            else -> BackgroundStyle.SECONDARY
        }
    }

    /**
     * A state background in [color] with [cornerRadius] pixels of rounding: darker when pressed,
     * faded when disabled, outlined when focused. A layout with a border adds the border in every
     * state.
     */
    @JvmStatic
    @JvmOverloads
    fun createBackground(color: Int, cornerRadius: Float, layout: FieldLayout? = null): StateDrawable {
        val borderColor = layout?.borderColor?.takeIf { it.isNotBlank() }?.let { parse(it) } ?: color
        val borderWidth = layout?.borderThickness?.let { DensityUtils.dpToPx(it) } ?: 0f
        val base = StateDrawable.Style(color, borderColor, borderWidth, cornerRadius)
        val pressed = base.copy(fillColor = ColorUtils.blendARGB(color, Color.BLACK, 0.2f))
        // Alpha is replaced here, not scaled: fill and border both end at 128, whatever alpha they
        // had before.
        val disabled = base.copy(
            fillColor = ColorUtils.setAlphaComponent(color, 128),
            strokeColor = ColorUtils.setAlphaComponent(borderColor, 128),
        )
        // Focus blends the fill, not the border, 40% toward black, and never draws thinner than 2
        // dp, even when the layout gives no border.
        val focused = base.copy(
            strokeColor = ColorUtils.blendARGB(color, Color.BLACK, 0.4f),
            strokeWidth = maxOf(borderWidth, DensityUtils.dpToPx(2f)),
        )
        return StateDrawable().apply {
            setStyle(StateDrawable.ViewState.DEFAULT, base)
            setStyle(StateDrawable.ViewState.PRESSED, pressed)
            setStyle(StateDrawable.ViewState.SELECTED, pressed)
            setStyle(StateDrawable.ViewState.DISABLED, disabled)
            setStyle(StateDrawable.ViewState.FOCUSED, focused)
        }
    }

    private fun parse(color: String): Int? = try {
        Color.parseColor(if (color.startsWith("#")) color else "#$color")
    } catch (e: IllegalArgumentException) {
        null
    }
}
