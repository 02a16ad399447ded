/*
 * Draws a short text tag: a rounded rectangle in a settable background color, with the text in the
 * tag font and sizes scaled by density and the system font scale. setText stores the text and
 * resizes the view's layout params to fit it. refresh re-reads the font scale and font and then
 * resizes again. onDraw fills the computed bounds and draws the text at a fixed baseline, inset by
 * the horizontal padding.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;

import app.attachment.AppFonts;

import com.gardafen.members.sdk.data.FontUtils;

public final class TagLabel extends View {

    public TagLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private float textSize;
    private float baselineY;
    private float paddingX;
    private float cornerRadius;

    private Context context;

    private void init(Context context) {

        // Stored before updateTextSize, which reads the font scale through this context.
        this.context = context;

        density = getResources().getDisplayMetrics().density;

        updateTextSize();

        paddingX = density * 4f;
        cornerRadius = density * 4f;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xffffffff);

        applyFont();

        // Letter spacing is measured in ems. For example, a density of 2 gives 0.08 em.
        textPaint.setLetterSpacing(density / 25);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        // The background stays fully transparent until setColor is called.
        backgroundPaint.setColor(0x00000000);
    }

    private RectF bounds = new RectF();
    private Paint backgroundPaint;
    private Paint textPaint;
    private String text;
    private float density;

    private void updateBounds() {
        Rect dimensions = new Rect();

        textPaint.getTextBounds(this.text, 0, this.text.length(), dimensions);

        // Requires layout params to be present already, for example from inflation or from being
        // added to a parent.
        ViewGroup.LayoutParams params = getLayoutParams();

        // Width is the text width plus padding on both sides. For example, with a density of 2 and
        // text measuring 60 px, the width is 8 + 60 = 68 px.
        params.width = Math.round(paddingX * 2 + textPaint.measureText(this.text));
        params.height = Math.round(textSize);

        // The background bounds match the new size, so the rounded rectangle fills the view.
        bounds.set(0, 0, params.width, params.height);
        requestLayout();
    }

    private void updateTextSize() {
        // Uses a scale of 1 when the setting is absent.
        float systemFontScale = Settings.System.getFloat(context.getContentResolver(),
                        Settings.System.FONT_SCALE, 1);

        // For example, with a density of 2 and a font scale of 1.3, the height is 39 px and the
        // baseline is about 29 px.
        textSize = 15 * density * systemFontScale;
        baselineY = 11.15f * density * systemFontScale;
    }

    public void refresh() {

        // Does nothing before the first setText, because sizing needs text to measure.
        if (text == null)
            return;

        updateTextSize();

        applyFont();

        updateBounds();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);

        // Before any text is set, bounds are still empty, so nothing is visible.
        if (text != null)
            canvas.drawText(text, this.paddingX, baselineY, textPaint);
    }

    public void setColor(@ColorInt int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {

        // Null is ignored and the previous text stays in place.
        if (text == null)
            return;

        this.text = text;
        updateBounds();

        invalidate();
    }

    private void applyFont() {
        Typeface typeFace = AppFonts.tagLabelFont().getTypeface();

        FontUtils.setFont(textPaint, typeFace);
    }
}
