/*
 * Draws a checkable on/off switch made of a rounded track, a border, a check mark and a round
 * thumb. The thumb position and the colors all derive from one fraction, where 0 is the unchecked
 * end and 1 the checked end. setChecked stores the state, which fires the announcement and
 * listener, then aims the ValueAnimator in the new direction and runs it; each frame calls
 * applyFraction and redraws. A tap toggles through performClick, while a drag that leaves the
 * thumb moves it directly and snaps to the nearer end on release.
 */
package com.gardafen.members.sdk.views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import androidx.core.view.ViewCompat
import accessibility.SwitchAccessibilityDelegate
import localization.localizedString
import com.gardafen.members.sdk.GardafenSdk as MembersSdk
import dimens.dpToPx
import dimens.dpToPxInt
import res.R
import kotlin.properties.Delegates

class ToggleSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), Checkable {
    private val defaultWidth = dpToPxInt(60) // dP
    private val defaultHeight = dpToPxInt(32) // dP
    private val strokeWidth = dpToPx(1f) // dP
    private val cornerRadius = dpToPx(16f) // dP
    private val checkedTrackColor = 0xFF46944B.toInt()
    private val checkedDisabledTrackColor = 0x6646944B // enabled with 40% opacity
    private val uncheckedTrackColor = 0xFFFFFFFF.toInt()
    private val uncheckedDisabledTrackColor = 0xFFE5E8E8.toInt()
    private val enabledBorderColor = 0xFF919393.toInt()
    private val disabledBorderColor = 0xFFB1B3B3.toInt()
    private val focusedBorderColor = 0xFF0060FC.toInt()
    private val thumbCheckedColor = 0xFFFFFFFF.toInt()
    private val thumbUncheckedColor = 0xFFB1B3B3.toInt()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackRect = RectF()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderRect = RectF()
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbRadius = dpToPx(12f) // dP
    private val thumbPadding = dpToPxInt(4) // dP
    private val checkSize = dpToPxInt(16) // dP
    private val checkEnabledColor = 0xFF2C632F.toInt()
    private val checkDisabledColor = 0x662C632F
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val checkPath = Path()
    /**
     * Thumb center x at each end of its travel; updatePositions sets them once the size is known,
     * and thumbX moves between them.
     */
    private var uncheckedX = 0f
    private var checkedX = 0f
    private var thumbX = 0f
    private var thumbY = 0f
    /**
     * Set by ACTION_DOWN when the press lands inside the thumb's horizontal span; a drag can only
     * start after such a press.
     */
    private var pressedOnThumb = false
    private var dragging = false
    private var checkedChangeListener: OnCheckedChangeListener? = null

    /**
     * The observer runs after the new value is stored, so isChecked already reads the new state
     * when the announcement and the listener run.
     */
    private var _isChecked: Boolean by Delegates.observable(false) { _, _, value ->
        announceForAccessibility(if (isChecked) localizedString("selected") else localizedString("not selected"))
        checkedChangeListener?.onCheckedChanged(this, value)
    }

    private var animator = ValueAnimator()
    private var argbEvaluator = ArgbEvaluator()
    private var updateListener = ValueAnimator.AnimatorUpdateListener {
        applyFraction(it.animatedValue as Float)
        invalidate()
    }

    init {
        // Goes through setEnabled and setChecked, which use the paints and animator declared
        // above; measuredHeight is still zero here, so positions wait for onSizeChanged.
        readAttributes(attrs, defStyleAttr)
        updatePaints()
        updateRects()
        setStateDescription(if (isChecked) "checked" else "not_checked")
        animator.setFloatValues(0f, 1f)
        animator.duration = 250
        animator.addUpdateListener(updateListener)
        isClickable = true
        ViewCompat.setAccessibilityDelegate(this, SwitchAccessibilityDelegate(this))
    }

    private fun setStateDescription(description: String) {
        // Tag and content description are written only while the SDK reports being in the
        // foreground; otherwise they are left unchanged.
        if (MembersSdk.isInForeground) {
            this.setTag(description)
            this.setContentDescription(description)
        }
    }

    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.ToggleSwitch, defStyleAttr, 0)
        try {
            isEnabled = ta.getBoolean(R.styleable.ToggleSwitch_enabled, true)
            isChecked = ta.getBoolean(R.styleable.ToggleSwitch_checked, false)
        } finally {
            ta.recycle()
        }
    }

    private fun updateRects() {
        trackRect.set(0f, 0f, defaultWidth.toFloat(), defaultHeight.toFloat())
        borderRect.set(strokeWidth, strokeWidth, defaultWidth - strokeWidth, defaultHeight - strokeWidth)
    }

    /**
     * Focus takes priority over every other state; a checked, disabled switch has a transparent
     * border.
     */
    private val borderColor: Int
        get() = if (isFocused) focusedBorderColor else if (isChecked && !isEnabled) Color.TRANSPARENT else if (isEnabled) enabledBorderColor else disabledBorderColor
    private val checkColor: Int
        get() = if (isEnabled) checkEnabledColor else checkDisabledColor
    private val thumbColor: Int
        get() = if (isChecked) thumbCheckedColor else thumbUncheckedColor
    private val trackColor: Int
        get() {
            return if (isChecked && isEnabled) checkedTrackColor else if (isChecked && !isEnabled) checkedDisabledTrackColor else if (isEnabled) uncheckedTrackColor else uncheckedDisabledTrackColor
        }

    /**
     * Draws a check mark starting 8dp in at mid-height: with checkSize at 16dp, a short stroke of
     * about 5.3dp goes down-right, then about 10.7dp up-right.
     */
    private fun updateCheckPath() {
        val startX = dpToPx(8f) // dP
        val side = checkSize / 3f
        val longSide = checkSize - side
        checkPath.moveTo(startX, measuredHeight / 2f)
        checkPath.rLineTo(side, side)
        checkPath.rLineTo(longSide, -longSide)
    }

    private fun updatePaints() {
        trackPaint.color = trackColor
        trackPaint.style = Paint.Style.FILL
        borderPaint.color = borderColor
        // Setting a color also sets the paint's alpha, so these alpha overrides come after it: the
        // border is hidden when checked, and the check mark when unchecked.
        borderPaint.alpha = if (isChecked) 0 else alphaFor(1f)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = strokeWidth
        thumbPaint.color = thumbColor
        thumbPaint.style = Paint.Style.FILL
        checkPaint.color = checkColor
        if (!isChecked) checkPaint.alpha = 0
        checkPaint.style = Paint.Style.STROKE
        checkPaint.strokeWidth = dpToPx(2f)
    }

    private fun updatePositions() {
        // With the default 60dp width, 1dp stroke, 4dp padding and 12dp radius, checkedX is 43dp
        // and uncheckedX is 17dp, a 26dp travel.
        checkedX = defaultWidth - strokeWidth - thumbPadding - thumbRadius
        uncheckedX = strokeWidth + thumbPadding + thumbRadius
        thumbX = if (isChecked) checkedX else uncheckedX
        thumbY = (measuredHeight / 2).toFloat()
    }

    private fun animateToggle() {
        if (animator.isRunning) animator.cancel()
        animator.start()
    }

    private fun applyFraction(fraction: Float) {
        // At fraction 0.5 the thumb sits at 30dp and the colors are halfway between their ends.
        // The track blends the enabled colors whatever isEnabled is. The check mark fades in, and
        // unless the switch is focused the border fades out.
        thumbX = uncheckedX + fraction * (checkedX - uncheckedX)
        trackPaint.color = argbEvaluator.evaluate(fraction, uncheckedTrackColor, checkedTrackColor) as Int
        thumbPaint.color = argbEvaluator.evaluate(fraction, thumbUncheckedColor, thumbCheckedColor) as Int
        borderPaint.color = borderColor
        checkPaint.alpha = alphaFor(fraction)
        borderPaint.alpha = alphaFor(if (isFocused) 1f else 1f - fraction)
    }

    private fun setHighlighted(highlighted: Boolean) {
        borderPaint.alpha = if (isChecked) 0 else alphaFor(1f)
        borderPaint.color = if (highlighted) focusedBorderColor else enabledBorderColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint)
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
        canvas.drawPath(checkPath, checkPaint)
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setHighlighted(gainFocus)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // UNSPECIFIED falls back to the default size and AT_MOST caps at it, so an AT_MOST limit
        // of 80dp gives 60dp; EXACTLY keeps the parent's size.
        when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> width = defaultWidth
            MeasureSpec.AT_MOST -> width = width.coerceAtMost(defaultWidth)
            MeasureSpec.EXACTLY -> {}
        }
        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> height = defaultHeight
            MeasureSpec.AT_MOST -> height = height.coerceAtMost(defaultHeight)
            MeasureSpec.EXACTLY -> {}
        }
        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Positions and the check path depend on measuredHeight, so they are computed here.
        updatePositions()
        updateCheckPath()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled switch consumes no touches, so it can be neither tapped nor dragged.
        if (!isEnabled) return false
        var x = event.x

        when (event.action) {
            MotionEvent.ACTION_DOWN -> pressedOnThumb = x <= thumbX + thumbRadius && x >= thumbX - thumbRadius
            MotionEvent.ACTION_MOVE -> {
                // Once the pointer leaves the thumb's span after a press on it, dragging latches
                // on until release.
                dragging = if (pressedOnThumb) dragging || x > thumbX + thumbRadius || x < thumbX - thumbRadius else false
                if (dragging) {
                    parent.requestDisallowInterceptTouchEvent(true)
                    // Shifts the touch point one radius toward the thumb, so the thumb's edge, not
                    // its center, follows the finger.
                    if (x > thumbX && thumbX != checkedX) x -= thumbRadius
                    else if (x < thumbX && thumbX != uncheckedX) x += thumbRadius
                    applyFraction(fractionFromX(x))
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL
            -> if (dragging) {
                // Snaps to the nearer end: a thumbX of 32dp gives (32 - 17) / 26, about 0.58, so
                // the switch becomes checked and animates from 0.58 to 1. Assigning isChecked may
                // start its own animation, which the next lines restart from the drag position.
                val fraction = fractionFromX(thumbX)
                isChecked = fraction >= 0.5
                val target = if (isChecked) 1f else 0f
                animator.setFloatValues(fraction, target)
                animateToggle()
                dragging = false
                // Consuming the release skips the base click handling, so a drag does not also
                // toggle through performClick.
                return true
            }
        }
        // Touches that are not a drag reach the base handler, which calls performClick on a tap.
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        // After toggling, the border gets the enabled color and stays visible only when the new
        // state is unchecked.
        toggle()
        borderPaint.color = enabledBorderColor
        borderPaint.alpha = if (isChecked) 0 else 255
        invalidate()
        return super.performClick()
    }

    override fun setChecked(checked: Boolean) {
        // Only a real change stores the value, fires the observer and animates; the animation
        // direction follows the new state.
        if (_isChecked != checked) {
            _isChecked = checked
            if (_isChecked) {
                animator.setFloatValues(0f, 1f)
                setStateDescription("checked")
            } else {
                animator.setFloatValues(1f, 0f)
                setStateDescription("not_checked")
            }
            animateToggle()
        }
    }

    override fun isChecked() = _isChecked
    override fun toggle() {
        setChecked(!isChecked)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updatePaints()
        invalidate()
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener?) {
        checkedChangeListener = onCheckedChangeListener
    }

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(toggleSwitch: ToggleSwitch, checked: Boolean)
    }

    /**
     * Clamps to 0..1 and scales to 0..255, so 0.5 gives 127.
     */
    private fun alphaFor(fraction: Float) = (fraction.coerceIn(0f, 1f) * 255).toInt()
    /**
     * Inverse of the thumb travel, clamped: at the default size, 17dp gives 0 and 43dp gives 1.
     */
    private fun fractionFromX(x: Float) = ((x - uncheckedX) / (checkedX - uncheckedX)).coerceIn(0f, 1f)

    companion object
}
