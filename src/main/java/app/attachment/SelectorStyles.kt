/*
 * Styling helpers for chip-style form fields: a two-state rounded background drawable, a text
 * color list for selected and focused states, parsing of the field's chip options, and a
 * ColorManager that fills in colors missing from the field's palette. Each color is looked up
 * first through ColorManager.ColorDefaults against the palette and only then falls back to the
 * field's layout colors or fixed values.
 */
package app.attachment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import app.theme.ColorName
import app.json.JsonDeserializerRegistry
import app.colors.ColorManager
import app.colors.ColorSet
import app.colors.DefaultColorManager
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.FormField
import org.json.JSONArray
import org.json.JSONObject

fun createSelectorDrawable(
    cornerRadius: Float,
    borderSize: Int,
    borderColorSelected: Int,
    backgroundColorSelected: Int,
    borderColor: Int,
    backgroundColor: Int
): Drawable {
    // Local helper that captures cornerRadius and borderSize, so both states share the same shape
    // and differ only in their colors.
    fun createRoundedDrawable(borderColor: Int, fillColor: Int): Drawable {
        return GradientDrawable().apply {
            this.cornerRadius = cornerRadius
            setStroke(borderSize, borderColor)
            setColor(fillColor)
        }
    }

    // The selected entry goes first and the empty-state catch-all last; in the other order the
    // catch-all would match every state and selection would never show.
    val stateListDrawable = StateListDrawable()
    stateListDrawable.addState(
        intArrayOf(android.R.attr.state_selected),
        createRoundedDrawable(borderColorSelected, backgroundColorSelected)
    )
    stateListDrawable.addState(intArrayOf(), createRoundedDrawable(borderColor, backgroundColor))

    return stateListDrawable
}

fun parseOptions(field: FormField) : List<ChipData> {
    val value = AppUtils.getFieldValue(field, "options")
    // The options may be an object that the registry converts to an array or an array given
    // directly; any other type, or a failed conversion, gives an empty list.
    val jsonArray = when (value) {
        is JSONObject -> JsonDeserializerRegistry.fromJsonOrNull<JSONArray>(value)
        is JSONArray -> value
        else -> null
    }
    return jsonArray?.let { ChipData.Factory.fromJson(it) }.orEmpty()
}

/**
 * Parsed once when the file loads and used as the BORDER fallback in createColorResolver.
 */
val defaultBorderColor = Color.parseColor("#E5E8E8")

fun createColorStateList(activeColor: Int, disableColor: Int): ColorStateList {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_selected),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf()
    )
    // Selected and focused both map to activeColor; every other state falls to the empty catch-all
    // row and gets disableColor.
    val colors = intArrayOf(activeColor, activeColor, disableColor)
    return ColorStateList(states, colors)
}

fun createColorResolver(context: Context, field: FormField) : ColorManager {

    val colors = ColorSet.fromField(context, field)
    return object : DefaultColorManager(colors, context) {
        override fun colorFor(colorName: ColorName): Int {
            // Only a null from resolveColor reaches the fallbacks. There, BACKGROUND and BORDER
            // prefer the field's layout colors before fixed ones, and names not listed go to
            // DefaultColorManager.
            return ColorManager.ColorDefaults.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorName.DEFAULT -> 0xFF565757.toInt()
                ColorName.SELECTED_BACKGROUND -> 0xFFE2F3FF.toInt()
                ColorName.BACKGROUND -> colorSet.layoutBackgroundColor ?: 0xFFFFFFFF.toInt()
                ColorName.SELECTED_BORDER,
                ColorName.ACTIVE -> 0xFF0060FC.toInt()
                ColorName.BORDER -> colorSet.layoutBorderColor ?: defaultBorderColor
                else -> super.colorFor(colorName)
            }
        }
    }
}
