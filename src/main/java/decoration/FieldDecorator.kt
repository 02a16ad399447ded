/*
 * Paints a rounded background and a border for a view from a field layout, and removes the view's
 * own background once it takes over. applyLayout stores the colours and sizes in pixels and
 * recomputes the drawing rectangle. The draw methods read that stored state on every frame, so the
 * view must forward its draw passes and size changes.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.gardafen.members.sdk.data.FieldLayout
import display.DensityUtils

/**
 * Draws a field layout's decoration on a view: the background colour with its corner radius under
 * the content, the border over it. The view calls drawBefore/drawBackground before its own drawing
 * and drawAfter/drawForeground after it, and updateSize when its size changes.
 */
class FieldDecorator(private val view: View) {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    /**
     * Null means no fill is drawn and the view's own background stays.
     */
    private var backgroundColor: Int? = null
    private var borderColor: Int? = null
    private var borderWidth = 0f
    private var cornerRadius = 0f

    /**
     * Takes the colours, border and radius of [layout]; values the layout lacks are kept unless
     * [override] is set.
     */
    fun applyLayout(layout: FieldLayout, override: Boolean) {
        val background = layout.backgroundColor?.let { parse(it) }
        // Without override, an absent or unparseable colour keeps the earlier one. With override,
        // the colour is cleared.
        if (background != null || override) backgroundColor = background
        val border = layout.borderColor?.let { parse(it) }
        if (border != null || override) borderColor = border
        layout.borderThickness?.let { borderWidth = DensityUtils.dpToPx(it) } ?: run { if (override) borderWidth = 0f }
        layout.cornerRadius?.let { cornerRadius = DensityUtils.dpToPx(it) } ?: run { if (override) cornerRadius = 0f }
        layout.elevation?.let { view.elevation = DensityUtils.dpToPx(it) }
        if (backgroundColor != null) {
            // The decorator paints the background itself, rounded.
            view.background = null
        }
        // Lets onDraw run even for a ViewGroup, which skips drawing by default.
        view.setWillNotDraw(false)
        updateSize()
    }

    /** Recomputes the drawn area from the view's size. */
    fun updateSize() {
        // The stroke is centred on the rectangle's edge, so insetting by half its width keeps it
        // inside the view: a 4 px border on a 100 by 50 view gives 2, 2, 98, 48.
        val half = borderWidth / 2f
        rect.set(half, half, view.width - half, view.height - half)
        view.invalidate()
    }

    fun drawBackground(canvas: Canvas) {
        val color = backgroundColor ?: return
        // The rectangle is empty before the first size update, so it is computed on first draw.
        if (rect.isEmpty) updateSize()
        fillPaint.color = color
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)
    }

    fun drawForeground(canvas: Canvas) {
        val color = borderColor ?: return
        // A zero or negative width draws nothing, even when a colour is set.
        if (borderWidth <= 0f) return
        if (rect.isEmpty) updateSize()
        borderPaint.color = color
        borderPaint.strokeWidth = borderWidth
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint)
    }

    fun drawBefore(canvas: Canvas) = drawBackground(canvas)

    fun drawAfter(canvas: Canvas) = drawForeground(canvas)

    private fun parse(color: String): Int? = try {
        // Colours may lack the leading hash, so "FF0000" becomes "#FF0000". An unparseable string
        // gives null.
        Color.parseColor(if (color.startsWith("#")) color else "#$color")
    } catch (e: IllegalArgumentException) {
        null
    }
}
