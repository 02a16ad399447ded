/*
 * Turns the colour strings a server screen carries into colour ints, with the SDK's theme colours
 * as fallbacks, and derives state variants and tinted drawables from them. Parsing goes through
 * colorOrNull, which tries ColorParser first and then an app colour resource by name. The many
 * one-line aliases all end in parseColor, so a change there reaches every caller. Theme colours
 * live in GardafenSdk, where 0 stands for "not sent", and each getter swaps in a fixed default or
 * null for that case; the context parameters of the theme getters are not read.
 */
package app.attachment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.TextView
import app.colors.ColorManager
import app.util.ColorParser
import com.gardafen.members.sdk.GardafenSdk
import display.DensityUtils
import res.ColorRes

/**
 * Colours of the app: the colour strings the server sends (hex values, Android colour names and
 * the app's own colour names from res/values/colors.xml), the theme colours of the settings
 * response (GardafenSdk.primaryColor and friends, 0 when the server sent none) and the colours
 * derived from them for pressed, highlighted and tinted states.
 */
object ColorUtils {

    /** Share of the alpha a pressed colour keeps (the pressed icon of a footer button uses the same). */
    private const val PRESSED_ALPHA = 0.55f

    /** Brightness a highlighted (focused) colour keeps. */
    private const val HIGHLIGHT_FACTOR = 0.9f

    /** Alpha of the text selection highlight drawn in the accent colour. */
    private const val SELECTION_ALPHA = 0x66

    /** Error colour while the server has sent none. */
    private const val DEFAULT_ERROR_COLOR = 0xFFD32F2F.toInt()

    /** Fill of the rounded backgrounds (the add-photo slots). */
    private const val ROUNDED_FILL_COLOR = 0xFFF2F2F2.toInt()

    /** Dimming laid over a preview photo. */
    private const val FOREGROUND_COLOR = 0x1A000000

    // ---- parsing ----

    /**
     * Parses a colour string: "#RRGGBB", "#AARRGGBB", "0x...", a bare hex value or an Android
     * colour name ("gray", "darkGray"), else one of the app's colour resources by name
     * ("messageCellGray"). Null, blank or unknown values give [getDefaultColor].
     */
    @JvmStatic
    fun parseColor(context: Context?, value: String?): Int =
        colorOrNull(context, value) ?: getDefaultColor(context)

    /** Parses [value] (see [ColorParser.parse]); [defaultColor] when it is missing or invalid. */
    @JvmStatic
    fun parseColor(value: String?, defaultColor: Int): Int = ColorParser.parse(value) ?: defaultColor

    /**
     * The aliases below differ only in name. Each falls back as its target does: the two-argument
     * forms to the caller's default, the context forms to the accent colour.
     */
    @JvmStatic
    fun parseColorOrDefault(value: String?, defaultColor: Int): Int = parseColor(value, defaultColor)

    @JvmStatic
    fun getColor(context: Context?, value: String?): Int = parseColor(context, value)

    @JvmStatic
    fun getNamedColor(context: Context?, name: String?): Int = parseColor(context, name)

    @JvmStatic
    fun colorFrom(context: Context?, value: String?): Int = parseColor(context, value)

    @JvmStatic
    fun colorFromName(context: Context?, name: String?): Int = parseColor(context, name)

    @JvmStatic
    fun colorFromString(context: Context?, value: String?): Int = parseColor(context, value)

    @JvmStatic
    fun resolveColor(context: Context?, value: String?): Int = parseColor(context, value)

    /** A hex colour (with or without "#" or "0x"), an Android colour name or an app colour resource name; null otherwise. */
    @JvmStatic
    fun colorOrNull(context: Context?, value: String?): Int? {
        // Text of only spaces counts as missing, so callers get their default instead of a parse
        // attempt.
        if (value.isNullOrBlank()) return null
        val text = value.trim()
        // A literal colour wins over a resource with the same spelling because ColorParser is
        // tried first.
        ColorParser.parse(text)?.let { return it }
        // Without a context only literal colours can be read, so resource names give null.
        if (context == null) return null
        // getIdentifier looks the trimmed text up among the app's color resources and returns 0
        // when no resource has that name.
        val id = context.resources.getIdentifier(text, "color", context.packageName)
        return if (id != 0) context.getColor(id) else null
    }

    // ---- theme colours ----

    /** The server's primary colour as "#AARRGGBB", or null while it has sent none. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getPrimaryColor(context: Context?): String? = themeColorString(GardafenSdk.primaryColor)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getSecondaryColor(context: Context?): String? = themeColorString(GardafenSdk.secondaryColor)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getTertiaryColor(context: Context?): String? = themeColorString(GardafenSdk.tertiaryColor)

    /**
     * %08X prints the int as eight hex digits, alpha first, so a negative ARGB int such as
     * 0xFF336699 comes out as "#FF336699".
     */
    private fun themeColorString(color: Int): String? =
        if (color != 0) String.format("#%08X", color) else null

    /** The accent colour: the server's primary colour, else the app's default accent. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getAccentColor(context: Context?): Int =
        if (GardafenSdk.primaryColor != 0) GardafenSdk.primaryColor else ColorManager.ColorDefaults.getAccentColor()

    /** The colour of bars and buttons when a screen names none: the accent colour. */
    @JvmStatic
    fun getDefaultColor(context: Context?): Int = getAccentColor(context)

    /** The server's error colour, else a plain red. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getErrorColor(context: Context?): Int =
        if (GardafenSdk.errorColor != 0) GardafenSdk.errorColor else DEFAULT_ERROR_COLOR

    /** The tint of a row's caret when the field names no caret colour. */
    @JvmStatic
    fun defaultTintColor(context: Context): Int = context.getColor(ColorRes.carrotTint)

    // ---- derived colours ----

    /**
     * Mixes two colours channel by channel (alpha too): [ratio] 0 gives [from], 1 gives [to].
     */
    @JvmStatic
    fun blend(from: Int, to: Int, ratio: Float): Int {
        // Linear interpolation per channel, rounded at the end. Black to white at 0.5 gives 127.5
        // for each colour channel, rounded to 128, while alpha stays 255.
        val inverse = 1f - ratio
        val a = Color.alpha(from) * inverse + Color.alpha(to) * ratio
        val r = Color.red(from) * inverse + Color.red(to) * ratio
        val g = Color.green(from) * inverse + Color.green(to) * ratio
        val b = Color.blue(from) * inverse + Color.blue(to) * ratio
        return Color.argb(Math.round(a), Math.round(r), Math.round(g), Math.round(b))
    }

    /** Multiplies the red, green and blue of [color] by [factor] (below 1 darkens); alpha stays. */
    @JvmStatic
    fun scaleColor(color: Int, factor: Float): Int {
        // The clamp keeps a factor above 1 from overflowing a channel: 200 x 1.5 = 300 is held at
        // 255, while 200 x 0.9 gives 180.
        fun scale(channel: Int) = Math.round(channel * factor).coerceIn(0, 255)
        return Color.argb(Color.alpha(color), scale(Color.red(color)), scale(Color.green(color)), scale(Color.blue(color)))
    }

    /** The colour of a pressed control: [color] at reduced alpha. */
    @JvmStatic
    fun pressedColor(color: Int): Int =
        Color.argb(Math.round(Color.alpha(color) * PRESSED_ALPHA), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * Alias of pressedColor: an opaque colour comes back with alpha round(255 x 0.55) = 140 and
     * unchanged RGB.
     */
    @JvmStatic
    fun getPressedColor(color: Int): Int = pressedColor(color)

    /** The colour of a highlighted (focused) row or button: [color] slightly darker. */
    @JvmStatic
    fun highlightColor(color: Int): Int = scaleColor(color, HIGHLIGHT_FACTOR)

    @JvmStatic
    fun getHighlightColor(color: Int): Int = highlightColor(color)

    // ---- tinting ----

    /**
     * Tints a text input (its underline, cursor and selection) with the screen's bar colour;
     * a null or blank colour uses [getDefaultColor].
     */
    @JvmStatic
    fun applyAccentColor(view: TextView, barColor: String?) {
        // Resolves through parseColor, so an unreadable name also ends at the accent colour.
        val color = parseColor(view.context, barColor)
        // The background tint colours the input's underline in every state.
        view.backgroundTintList = ColorStateList.valueOf(color)
        // The selection uses the colour's RGB with SELECTION_ALPHA in place of the colour's own
        // alpha.
        view.highlightColor = Color.argb(SELECTION_ALPHA, Color.red(color), Color.green(color), Color.blue(color))
        // textCursorDrawable exists from Android 10 (Q); earlier versions keep their default
        // cursor colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // mutate gives this view its own drawable state, so the tint does not reach other
            // inputs that share the same cursor drawable.
            view.textCursorDrawable?.mutate()?.setTint(color)
        }
    }

    @JvmStatic
    fun applyBarColor(view: TextView, barColor: String?) = applyAccentColor(view, barColor)

    /** Tints a text input with the named colour (see [applyAccentColor]). */
    @JvmStatic
    fun applyTint(view: TextView, colorName: String?) = applyAccentColor(view, colorName)

    // ---- drawables of the add-photo button ----

    /** A light grey fill with rounded corners of [radius] pixels. */
    @JvmStatic
    fun roundedBackground(radius: Float): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        // The fill is fixed rather than themed, so the slot looks the same under any server
        // colours.
        setColor(ROUNDED_FILL_COLOR)
    }

    /**
     * The rounded background of a control in error: outlined in the error colour, over the
     * normal fill when [filled].
     */
    @JvmStatic
    fun roundedErrorBackground(radius: Float, filled: Boolean): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        // The stroke uses getErrorColor, so it follows the server's error colour once one is set.
        // With filled false, only the outline is drawn.
        setColor(if (filled) ROUNDED_FILL_COLOR else Color.TRANSPARENT)
        setStroke(DensityUtils.dpToPx(1), getErrorColor(null))
    }

    /** The tint of an icon drawn in the accent colour. */
    @JvmStatic
    fun imageTintList(): ColorStateList = ColorStateList.valueOf(getAccentColor(null))

    /** A light dimming laid over a preview image. */
    @JvmStatic
    fun foregroundDrawable(): Drawable = ColorDrawable(FOREGROUND_COLOR)
}
