/*
 * Draws a rounded fill and an optional stroke from four current values: fill colour, stroke
 * colour, stroke width and corner radius. onStateChange turns the platform state set, plus the
 * error flag, into one ViewState. When that state changes, animateTo runs a ValueAnimator from the
 * current values to the target Style, and each frame updates the current values, tells the
 * listener and invalidates; draw only reads those values. A state without its own style uses the
 * DEFAULT style. With neither, the values stay where they are.
 */
package app.attachment

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

/**
 * A rounded, stroked background whose fill and stroke follow the view state (pressed, focused,
 * selected, disabled, error). A state change animates from the current colours to the style of the
 * new state, and each animation step is reported to the listener with the state and the fraction.
 */
open class StateDrawable : Drawable() {

    /**
     * Precedence comes from the order of checks in onStateChange, not from this declaration order:
     * error, disabled, pressed, selected or checked, focused, then default.
     */
    enum class ViewState {
        DEFAULT,
        FOCUSED,
        PRESSED,
        SELECTED,
        DISABLED,
        ERROR,
    }

    /** Colours are ARGB ints; the width and radius are in pixels. */
    data class Style(
        val fillColor: Int,
        val strokeColor: Int,
        val strokeWidth: Float,
        val cornerRadius: Float,
    )

    /**
     * Only states given a style are keys; styleFor falls back to the DEFAULT entry for the rest.
     */
    private val styles = LinkedHashMap<ViewState, Style>()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private var listener: ((ViewState, Float) -> Unit)? = null
    private var animator: ValueAnimator? = null
    /**
     * The values draw uses; jumpTo sets them at once and the animator steps them. They start at 0,
     * a transparent colour with no stroke, so nothing shows until a style is applied.
     */
    private var currentFill = 0
    private var currentStroke = 0
    private var currentStrokeWidth = 0f
    private var currentRadius = 0f
    /**
     * Kept apart from the platform state set so that it holds across view state changes;
     * onStateChange checks it first.
     */
    private var errorState = false

    /**
     * Only onStateChange changes it, so it is the last state resolved there, even when that state
     * had no style to animate to.
     */
    var viewState: ViewState = ViewState.DEFAULT
        private set

    /** The duration of the animation between two states, in milliseconds. */
    var animationDuration: Long = 150L

    fun setStyle(state: ViewState, style: Style) {
        styles[state] = style
        // Applies at once, without animation, when the style belongs to the shown state, or when
        // it is DEFAULT and the shown state has no style and so falls back to it. Setting FOCUSED
        // while DEFAULT is shown only stores the style, and it appears when focus arrives.
        if (state == viewState || (state == ViewState.DEFAULT && styles[viewState] == null)) {
            jumpTo(styleFor(viewState))
        }
        invalidateSelf()
    }

    fun getStyle(state: ViewState): Style? = styles[state]

    fun setOnStateAnimateListener(listener: (ViewState, Float) -> Unit) {
        this.listener = listener
    }

    /** Shows (or clears) the error state, which wins over the view's own states. */
    fun setErrorState(error: Boolean) {
        errorState = error
        // Re-resolves against the drawable's current state set so the flag takes effect without
        // waiting for a view state change; nothing animates if the resolved state is unchanged.
        onStateChange(state)
    }

    /**
     * Null only when neither this state nor DEFAULT has a style.
     */
    private fun styleFor(state: ViewState): Style? = styles[state] ?: styles[ViewState.DEFAULT]

    private fun jumpTo(style: Style?) {
        // Without a style the current values are kept.
        style ?: return
        currentFill = style.fillColor
        currentStroke = style.strokeColor
        currentStrokeWidth = style.strokeWidth
        currentRadius = style.cornerRadius
    }

    /**
     * Views pass their drawable state only to stateful drawables, so this is what makes
     * onStateChange run.
     */
    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        val newState = when {
            errorState -> ViewState.ERROR
            // An empty set, as on a drawable not given a state yet, counts as enabled and does not
            // give DISABLED. A non-empty set without state_enabled means the view is disabled.
            !state.contains(android.R.attr.state_enabled) && state.isNotEmpty() -> ViewState.DISABLED
            state.contains(android.R.attr.state_pressed) -> ViewState.PRESSED
            // Checked views get the selected style.
            state.contains(android.R.attr.state_selected) || state.contains(android.R.attr.state_checked) -> ViewState.SELECTED
            state.contains(android.R.attr.state_focused) -> ViewState.FOCUSED
            else -> ViewState.DEFAULT
        }
        // Returning false tells the caller nothing changed, so a running animation carries on.
        if (newState == viewState) return false
        viewState = newState
        animateTo(newState)
        return true
    }

    private fun animateTo(state: ViewState) {
        // viewState is already updated even when there is no style to animate to.
        val target = styleFor(state) ?: return
        // Starts from the values on screen, which may be mid-animation, so a quick second change
        // continues from there instead of jumping.
        val fromFill = currentFill
        val fromStroke = currentStroke
        val fromWidth = currentStrokeWidth
        val fromRadius = currentRadius
        // Cancelling first stops the old animator's update listener from overwriting the values
        // the new one sets.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationDuration
            addUpdateListener { animation ->
                val fraction = animation.animatedValue as Float
                // blendARGB mixes each channel by the fraction, so half way from opaque black to
                // opaque white gives a mid grey.
                currentFill = ColorUtils.blendARGB(fromFill, target.fillColor, fraction)
                currentStroke = ColorUtils.blendARGB(fromStroke, target.strokeColor, fraction)
                // Linear: from width 0 to 4, the width at fraction 0.25 is 1.
                currentStrokeWidth = fromWidth + (target.strokeWidth - fromWidth) * fraction
                currentRadius = fromRadius + (target.cornerRadius - fromRadius) * fraction
                // The listener is given the target state with each fraction from 0 to 1.
                listener?.invoke(state, fraction)
                invalidateSelf()
            }
            start()
        }
    }

    override fun draw(canvas: Canvas) {
        // Insets by half the stroke because a stroke is centred on the outline. With a 4 px stroke
        // in 0..100 by 0..40 bounds, the rect is 2..98 by 2..38, and the stroke's outer edge meets
        // the bounds.
        val half = currentStrokeWidth / 2f
        rect.set(bounds.left + half, bounds.top + half, bounds.right - half, bounds.bottom - half)
        fillPaint.color = currentFill
        canvas.drawRoundRect(rect, currentRadius, currentRadius, fillPaint)
        // A stroke width of 0 would draw a hairline on Android, so no stroke is drawn then.
        if (currentStrokeWidth > 0f) {
            strokePaint.color = currentStroke
            strokePaint.strokeWidth = currentStrokeWidth
            canvas.drawRoundRect(rect, currentRadius, currentRadius, strokePaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent because the colours may carry alpha and the rounded corners leave the corners of
     * the bounds uncovered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
