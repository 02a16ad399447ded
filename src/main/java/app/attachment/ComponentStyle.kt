/*
 * Immutable value holding a form input's colours and sizes. Every property has a default, so
 * callers name only what differs, and the data class copy derives variants.
 */
package app.attachment

import android.graphics.Color

/**
 * The colours and shape of a form input: text colours (0 keeps the view's own), and per state the
 * fill and border used by its background (components.BackgroundStateList). Sizes are in dp.
 */
data class ComponentStyle(
    val textColor: Int = 0,
    val textColorSelect: Int = 0,
    val backgroundColor: Int = Color.WHITE,
    val borderColor: Int = -4342339,
    val focusedBorderColor: Int = -16752388,
    val warningBorderColor: Int = -23296,
    val errorBorderColor: Int = -3591910,
    val lockedBackgroundColor: Int = -789517,
    val disabledBackgroundColor: Int = -789517,
    val borderWidth: Float = 1f,
    val focusedBorderWidth: Float = 2f,
    val cornerRadius: Float = 8f,
) {
    /**
     * defaultStyle returns a new instance with every default on each call.
     */
    companion object {
        @JvmStatic
        fun defaultStyle(): ComponentStyle = ComponentStyle()
    }
}
