/*
 * A three-dot animation built on LoopingView. It sizes itself to the dots plus room for their
 * bounce. Each redraw reads phase to place and fade every dot. As a form field it carries no
 * value.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.ViewGroup
import android.widget.LinearLayout
import app.attachment.FormFieldView
import app.util.Strings
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.LoopingView
import fieldlayout.ScreenFieldRenderer
import kotlin.math.PI
import kotlin.math.sin

/**
 * A "typing" indicator: three dots that rise and brighten one after another in a loop while the
 * view is shown. The dots take the field's colour.
 */
@SuppressLint("ViewConstructor")
class DotsLoadingView(context: Context, private val field: FormField) : LoopingView(context, null, 0, 1200), FormFieldView {

    private val density = resources.displayMetrics.density
    private val dotRadius = 4f * density
    private val dotSpacing = 6f * density
    private val bounce = 4f * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Strings.parseColor(field.color, context) ?: Color.GRAY
    }

    init {
        field.view = this
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Three dots of 8 dp width with two 6 dp gaps need 36 dp across. Height is one dot plus a
        // 4 dp bounce above and below, so 16 dp.
        val width = (DOT_COUNT * dotRadius * 2 + (DOT_COUNT - 1) * dotSpacing).toInt() + paddingLeft + paddingRight
        val height = (dotRadius * 2 + bounce * 2).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val totalWidth = DOT_COUNT * dotRadius * 2 + (DOT_COUNT - 1) * dotSpacing
        var x = (width - totalWidth) / 2f + dotRadius
        val baseY = height / 2f
        val baseAlpha = paint.alpha
        for (i in 0 until DOT_COUNT) {
            // Each dot runs the same wave a third of a cycle after the one before it.
            val dotPhase = ((phase - i / DOT_COUNT.toFloat()) % 1f + 1f) % 1f
            // A dot rises along a half sine wave during the first half of its cycle and rests for
            // the second. Dot phase 0.25 gives the full lift of 1.
            val lift = if (dotPhase < 0.5f) sin(dotPhase * 2f * PI).toFloat() else 0f
            // Alpha runs from 102 at rest to 255 at the top of the lift. It replaces the colour's
            // own alpha while dots are drawn.
            paint.alpha = (255 * (0.4f + 0.6f * lift)).toInt()
            canvas.drawCircle(x, baseY - lift * bounce, dotRadius, paint)
            x += dotRadius * 2 + dotSpacing
        }
        // Restores the paint's alpha so the next frame starts from the field colour's alpha.
        paint.alpha = baseAlpha
    }

    override fun getFieldValue(): Any? = null
    override fun refresh() = invalidate()
    override fun reset() {}
    override fun setFieldValue(value: Any?) {}
    override fun getField(): FormField = field

    override fun getBottomMargin() = 0

    companion object {
        const val TYPE = "dotsLoading"
        private const val DOT_COUNT = 3

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            return ScreenFieldRenderer.Helper.addToParentPadded(context, root, index, DotsLoadingView(context, field), field)
        }
    }
}
