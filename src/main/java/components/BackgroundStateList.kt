/*
 * Draws a form input's background as a rounded rectangle and repaints it for each input state. The
 * style supplies every colour and width. setState records the state and reruns apply, which picks
 * the fill, border colour and border width and then invalidates the drawable.
 */
package components

import android.graphics.drawable.GradientDrawable
import app.attachment.ComponentStyle
import display.DensityUtils

/**
 * The background of a form input: a rounded, bordered shape whose fill and border follow the
 * input's state (default, focused, warning, error, locked, disabled) as the style gives them.
 */
class BackgroundStateList private constructor(private val style: ComponentStyle) : GradientDrawable() {

    enum class State {
        DEFAULT,
        FOCUSED,
        WARNING,
        ERROR,
        LOCKED,
        DISABLED,
    }

    /**
     * Changed only through setState, so it always matches what was last painted.
     */
    var state: State = State.DEFAULT
        private set

    init {
        shape = RECTANGLE
        cornerRadius = DensityUtils.dpToPx(style.cornerRadius)
        // Paints the default look at once, so the drawable shows something before any setState.
        apply(State.DEFAULT)
    }

    fun setState(newState: State) {
        state = newState
        apply(newState)
    }

    private fun apply(state: State) {
        val fill = when (state) {
            State.LOCKED -> style.lockedBackgroundColor
            State.DISABLED -> style.disabledBackgroundColor
            else -> style.backgroundColor
        }
        val border = when (state) {
            State.FOCUSED -> style.focusedBorderColor
            State.WARNING -> style.warningBorderColor
            State.ERROR -> style.errorBorderColor
            else -> style.borderColor
        }
        // Focused and error borders use the thicker focused width, while warning keeps the normal
        // width and only changes colour.
        val width = if (state == State.FOCUSED || state == State.ERROR) style.focusedBorderWidth else style.borderWidth
        setColor(fill)
        // The stroke takes whole pixels, so 1.5 dp at density 2 gives 3 px.
        setStroke(Math.round(DensityUtils.dpToPx(width)), border)
        invalidateSelf()
    }

    companion object {
        @JvmStatic
        fun create(style: ComponentStyle): BackgroundStateList = BackgroundStateList(style)
    }
}
