/*
 * Draws a check box with a Canvas instead of using the platform button image. onSizeChanged
 * centres the box inside the view and builds the tick path. onDraw paints the fill, then the
 * border, then as much of the tick as checkProgress allows. setChecked drives checkProgress
 * through a 200 ms animator. Any state change goes through updateColors, which picks the fill,
 * border and tick colours in a fixed order of priority. The open size, radius, thickness and
 * drawing hooks let subclasses change the look.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.widget.AppCompatCheckBox
import app.colors.ColorManager
import app.theme.ColorName
import com.gardafen.members.sdk.data.FieldLayout
import display.DensityUtils

/**
 * A square check box drawn by hand: a rounded box with a border, filled and ticked when checked.
 * The tick grows in with a short animation. Colours follow the focus, checked, enabled and error
 * states, from the colour manager when it names them, with fixed defaults otherwise. The field
 * layout may set the corner radius and border thickness.
 */
@SuppressLint("ViewConstructor")
open class CheckBoxButton @JvmOverloads constructor(
    context: Context,
    private val colorManager: ColorManager?,
    fieldLayout: FieldLayout? = null
) : AppCompatCheckBox(context) {

    /**
     * The box's stroke rectangle in view coordinates. It is set in onSizeChanged and read by every
     * draw step and by createCheckMark.
     */
    protected val border = RectF()
    protected val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    protected val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    protected val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val checkPath = Path()
    private val checkPathMeasure = android.graphics.PathMeasure()
    private val partialCheck = Path()

    /**
     * Set in init from the open getDefaultSize. A subclass override therefore runs before that
     * subclass's own properties are initialised.
     */
    protected val size: Float
    private val cornerRadius: Float
    private val borderThickness: Float
    private var checkProgress = 0f
    private var errorStatus = false
    private var animator: ValueAnimator? = null

    init {
        size = getDefaultSize()
        cornerRadius = fieldLayout?.cornerRadius?.let { DensityUtils.dpToPx(it) } ?: getDefaultCornerRadius()
        borderThickness = fieldLayout?.borderThickness?.let { DensityUtils.dpToPx(it) } ?: getDefaultBorderThickness()
        borderPaint.strokeWidth = borderThickness
        checkPaint.strokeWidth = DensityUtils.dpToPx(2f)
        // The box is drawn here, so the platform button image and text are not used.
        buttonDrawable = ColorDrawable(0)
        background = null
        text = null
        configureCheckPaint()
        // The base constructor's setChecked returned early, so the tick amount is synced to the
        // initial state here.
        checkProgress = if (isChecked) 1f else 0f
        updateColors()
    }

    protected open fun getDefaultSize(): Float = DensityUtils.dpToPx(24f)

    protected open fun getDefaultCornerRadius(): Float = DensityUtils.dpToPx(4f)

    protected open fun getDefaultBorderThickness(): Float = DensityUtils.dpToPx(1f)

    protected open fun configureCheckPaint() {}

    /** Builds the tick for the current box; subclasses may draw another mark. */
    protected open fun createCheckMark() {
        checkPath.reset()
        val w = border.width()
        val h = border.height()
        // Tick points are fractions of the box. A 46 px box at (1,1) starts the tick at (12.5,
        // 24.92).
        checkPath.moveTo(border.left + w * 0.25f, border.top + h * 0.52f)
        checkPath.lineTo(border.left + w * 0.43f, border.top + h * 0.70f)
        checkPath.lineTo(border.left + w * 0.76f, border.top + h * 0.33f)
        checkPathMeasure.setPath(checkPath, false)
    }

    protected fun getColorForValue(colorName: ColorName): Int? = colorManager?.colorFor(colorName)

    protected fun setColors(backgroundColor: Int, borderColor: Int, checkColor: Int) {
        backgroundPaint.color = backgroundColor
        borderPaint.color = borderColor
        checkPaint.color = checkColor
    }

    /** Picks the colours for the current state. */
    protected open fun updateColors() {
        // The order of cases sets the priority: disabled beats error, error beats focus, and focus
        // shows only while unchecked.
        when {
            !isEnabled && isChecked -> setColors(-0x1a1718, -0x4e4c4d, -0x4e4c4d)
            !isEnabled -> setColors(-0x1a1718, -0x4e4c4d, -0x1a1718)
            errorStatus -> setColors(-0x1, -0x2cfcf0, -0x1)
            isFocused && !isChecked -> setColors(-0x1, -0xff9f04, -0x1)
            isChecked -> {
                val active = getColorForValue(ColorName.ACTIVE) ?: -0xff9f04
                setColors(active, active, getColorForValue(ColorName.BACKGROUND) ?: -0x1)
            }
            else -> {
                val borderColor = getColorForValue(ColorName.BORDER) ?: -0x4e4c4d
                val bg = getColorForValue(ColorName.BACKGROUND) ?: -0x1
                setColors(bg, borderColor, bg)
            }
        }
        invalidate()
    }

    /** Called for each animation step between the old and the new amount of tick shown (0..1). */
    protected open fun setCheckProgress(oldValue: Float, newValue: Float) {
        checkProgress = newValue
        invalidate()
    }

    protected open fun drawBackground(canvas: Canvas) {
        canvas.drawRoundRect(border, cornerRadius, cornerRadius, backgroundPaint)
    }

    protected open fun drawBorder(canvas: Canvas) {
        canvas.drawRoundRect(border, cornerRadius, cornerRadius, borderPaint)
    }

    protected open fun drawCheckMark(canvas: Canvas) {
        partialCheck.reset()
        // Draws only the first checkProgress share of the tick's length. At 0.5, half of the
        // stroke shows, starting from its left end.
        checkPathMeasure.getSegment(0f, checkPathMeasure.length * checkProgress, partialCheck, true)
        canvas.drawPath(partialCheck, checkPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for the box side plus padding, rounded. A 48 px box with 8 px padding on each side
        // wants 64 px, and resolveSize lets the parent's limits win.
        val side = Math.round(size)
        setMeasuredDimension(
            resolveSize(side + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(side + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The stroke is centred on the rectangle's edge. Insetting by half the thickness keeps the
        // whole border inside the size square, which is itself centred in the view.
        val inset = borderThickness / 2f
        val left = (w - size) / 2f
        val top = (h - size) / 2f
        border.set(left + inset, top + inset, left + size - inset, top + size - inset)
        createCheckMark()
    }

    override fun onDraw(canvas: Canvas) {
        drawBackground(canvas)
        drawBorder(canvas)
        // Skips the tick entirely when none of it should show.
        if (checkProgress > 0f) {
            drawCheckMark(canvas)
        }
    }

    override fun setChecked(checked: Boolean) {
        // Computed before super, because afterwards isChecked already holds the new state.
        val changed = checked != isChecked
        super.setChecked(checked)
        // The base constructor sets the state before this class is initialised.
        @Suppress("SENSELESS_COMPARISON")
        if (borderPaint == null) return
        if (changed) {
            animateCheck(if (checked) 1f else 0f)
        }
        updateColors()
    }

    private fun animateCheck(target: Float) {
        // Cancels any running animation and starts from the current amount. Unchecking halfway
        // through a check animation runs back from that point without a jump.
        animator?.cancel()
        var previous = checkProgress
        animator = ValueAnimator.ofFloat(checkProgress, target).apply {
            duration = 200
            // previous carries the last step's value, so setCheckProgress gets the step it moved
            // from as well as the one it moved to.
            addUpdateListener {
                val value = it.animatedValue as Float
                setCheckProgress(previous, value)
                previous = value
            }
            start()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The base constructor can call setEnabled before the paints exist, so colours are only
        // updated once they do.
        @Suppress("SENSELESS_COMPARISON")
        if (borderPaint != null) updateColors()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        updateColors()
    }

    fun hasError(): Boolean = errorStatus

    fun setErrorStatus(error: Boolean) {
        errorStatus = error
        updateColors()
    }
}
