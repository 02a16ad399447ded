/*
 * Draws a ring arc from the looping base's phase. While it is spinning and no progress is set, a
 * 270° arc turns once a second. Once setProgress gives a value of 0 or more, the loop stops and a
 * fixed arc from the top shows that share of the circle. isSpinning and setProgress both go
 * through updateAnimation.
 */
package com.gardafen.members.sdk.views.spinner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import app.util.Strings

/**
 * A round loading indicator: an arc that turns while the view is shown and spinning. After
 * setProgress it shows a fixed arc for that percentage instead of turning.
 */
open class ProgressSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoopingView(context, attrs, defStyleAttr, 1000) {

    /**
     * A 2 dp stroke with round caps; setThickness and setColor change it later.
     */
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.DKGRAY
        strokeWidth = 2f * context.resources.displayMetrics.density
    }
    private val arcBounds = RectF()
    /** -1 while indeterminate; otherwise the percentage shown by a fixed arc. */
    private var progress = -1

    /** Whether the arc turns while the view is shown. */
    var isSpinning: Boolean = true
        set(value) {
            field = value
            updateAnimation()
        }

    fun setAnimating(animating: Boolean) {
        isSpinning = animating
    }

    fun setColor(color: Int) {
        arcPaint.color = color
        invalidate()
    }

    /** Sets the arc colour from a field's colour string; an empty or unknown colour is ignored. */
    fun setColorByFieldColor(color: String?) {
        Strings.parseColor(color, context)?.let { setColor(it) }
    }

    fun setThickness(thickness: Float) {
        arcPaint.strokeWidth = thickness
        invalidate()
    }

    /** Shows [progress] percent (0-100) as a fixed arc; a negative value returns to spinning. */
    fun setProgress(progress: Int) {
        // Every negative value becomes -1 and values over 100 become 100: setProgress(150) shows a
        // full ring, and setProgress(-5) resumes spinning.
        this.progress = if (progress < 0) -1 else progress.coerceAtMost(100)
        updateAnimation()
        invalidate()
    }

    override fun isLooping() = isSpinning && progress < 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the stroke width is inset on every side so the stroke stays inside the padded area
        // instead of being clipped.
        val inset = arcPaint.strokeWidth / 2f
        arcBounds.set(
            paddingLeft + inset,
            paddingTop + inset,
            width - paddingRight - inset,
            height - paddingBottom - inset
        )
        if (progress >= 0) {
            // Starts at -90°, the top of the ring, and sweeps clockwise: 25 percent gives a 90°
            // quarter arc.
            canvas.drawArc(arcBounds, -90f, 360f * progress / 100f, false, arcPaint)
        } else {
            // The start angle moves a full turn per cycle: at phase 0.5 the arc starts at 90°.
            canvas.drawArc(arcBounds, phase * 360f - 90f, 270f, false, arcPaint)
        }
    }
}
