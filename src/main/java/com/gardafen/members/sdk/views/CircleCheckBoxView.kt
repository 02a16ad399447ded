/*
 * Draws a round checkbox. The background and the border are circles sized to the border
 * rectangle's width, and the checked state is a filled dot whose radius follows
 * overshoot-interpolated progress. updateColors picks a colour triple for each
 * focus/checked/enabled combination, taking some colours from the colour manager and falling back
 * to fixed constants.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.OvershootInterpolator
import app.theme.ColorName
import display.DensityUtils
import app.colors.ColorManager
import com.gardafen.members.sdk.data.FieldLayout

@SuppressLint("ViewConstructor")
class CircleCheckBoxView(
    context: Context,
    colorManager: ColorManager,
    fieldLayout: FieldLayout?
) : CheckBoxButton(context, colorManager, fieldLayout) {

    /**
     * Nullable and read only through let, so a null interpolator leaves checkRadius unchanged
     * during progress updates.
     */
    private var overshootInterpolator: OvershootInterpolator? = OvershootInterpolator()

    /**
     * Radius of the checked dot: the full computed radius after createCheckMark, or a scaled
     * radius while the check animates.
     */
    private var checkRadius = 0f

    override fun drawBackground(canvas: Canvas) {
        // A radius of half the width keeps the circle inside the rectangle horizontally.
        canvas.drawCircle(border.centerX(), border.centerY(), border.width() / 2.0f, backgroundPaint)
    }

    override fun drawBorder(canvas: Canvas) {
        canvas.drawCircle(border.centerX(), border.centerY(), border.width() / 2.0f, borderPaint)
    }

    override fun drawCheckMark(canvas: Canvas) {
        canvas.drawCircle(border.centerX(), border.centerY(), checkRadius, checkPaint)
    }

    override fun updateColors() {
        // Eight flag combinations reach this chain; the final else covers
        // unfocused-unchecked-enabled and every focused state except focused-unchecked-enabled.
        if (!isFocused && isChecked && isEnabled) {
            //Active State
            val active = getColorForValue(ColorName.ACTIVE) ?: -0xff9f04
            val bg = getColorForValue(ColorName.BACKGROUND) ?: -0x1
            setColors(bg, active, active)
        } else if (!isFocused && !isChecked && !isEnabled) {
            //Disabled Off State
            setColors(-0x1a1718, -0x4e4c4d, -0x1a1718)
        } else if (!isFocused && isChecked && !isEnabled) {
            //Disabled On State
            setColors(-0x1a1718, -0x4e4c4d, -0x4e4c4d)
        } else if (isFocused && !isChecked && isEnabled) {
            //Enabled Focus State
            setColors(-0x1, -0xff9f04, -0x1)
        } else {
            val border = getColorForValue(ColorName.BORDER) ?: -0x4e4c4d
            val bg = getColorForValue(ColorName.BACKGROUND) ?: -0x1
            setColors(bg, border, bg)
        }
        invalidate()
    }

    //Overshoot on Check
    override fun setCheckProgress(oldValue: Float, newValue: Float) {
        // The overshoot interpolation maps 0 to 0 and 1 to 1 but goes above 1 in between, so the
        // dot briefly grows past its resting radius before settling.
        overshootInterpolator?.let { checkRadius = computeCheckRadius() * it.getInterpolation(newValue) }
        super.setCheckProgress(oldValue, newValue)
    }

    /**
     * For example, a size of 100 gives a dot radius of 25.5.
     */
    private fun computeCheckRadius() = size * 0.255f

    override fun getDefaultCornerRadius() = DensityUtils.dpToPx(4f)

    override fun getDefaultBorderThickness() = DensityUtils.dpToPx(1f)

    override fun getDefaultSize() = DensityUtils.dpToPx(24f)

    override fun createCheckMark() {
        // Sets the full radius directly, with no animation scaling.
        checkRadius = computeCheckRadius()
    }

    override fun configureCheckPaint() {
        checkPaint.style = Paint.Style.FILL
    }
}
