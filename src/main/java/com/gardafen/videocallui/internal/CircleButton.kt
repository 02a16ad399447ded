/*
 * Draws a filled circle behind its image and swaps the circle and icon colors between normal and
 * pressed values while touched, firing the click listener when the finger lifts. The color
 * properties drive both the Paint used in onDraw and the icon's color filter.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

internal class CircleButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /**
     * Fill paint for the circle; its color follows buttonColor, or buttonColorPressed while
     * pressed.
     */
    private val paint = Paint(1)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        scaleType = ImageView.ScaleType.CENTER
    }

    /**
     * Center and radius both come from the width, e.g. width 48 gives center (24, 24) and radius
     * 24. The circle is drawn before super so the icon sits on top of it.
     */
    override fun onDraw(canvas: Canvas) {
        val cX = this.width.toFloat() / 2.0f
        val cY = this.width.toFloat() / 2.0f
        val rad = this.width.toFloat() / 2.0f
        canvas.drawCircle(cX, cY, rad, paint)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no click listener the event is not consumed and the colors never change.
        if (!hasOnClickListeners()) {
            return false
        }
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            paint.color = buttonColorPressed
            setColorFilter(iconColorPressed)
        } else {
            // Any action other than down or move, such as ACTION_UP or ACTION_CANCEL, restores the
            // normal colors.
            paint.color = buttonColor
            setColorFilter(iconColor)
        }
        if (event.action == MotionEvent.ACTION_UP) {
            // The click fires only on ACTION_UP, and the normal colors are set again after the
            // listener runs.
            callOnClick()
            paint.color = buttonColor
            setColorFilter(iconColor)
        }
        // Once a listener exists, every event is consumed so the view keeps receiving the rest of
        // the gesture.
        return true
    }

    var buttonColor: Int = 0
        set(color) {
            // Applied to the paint at once; the pressed colors are stored only and are read during
            // touches.
            paint.color = color
            field = color
        }

    var buttonColorPressed: Int = Color.LTGRAY

    var iconColor: Int = Color.WHITE
        set(color) {
            setColorFilter(color)
            field = color
        }

    var iconColorPressed: Int = Color.LTGRAY

}
