/*
 * A multi-line text input that paints its own rounded outline and fill behind the text instead of
 * using a background drawable. Stroke colour and width switch between normal and focused values in
 * onFocusChanged. onMeasure computes the outline rectangle from the view size and padding, and
 * onScrollChanged moves its bottom as the content scrolls. A back key seen before the IME clears
 * the owning activity's keyboardShown flag.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;

import app.accessibility2.EditTextAccessibility;
import app.attachment.AppFonts;
import app.attachment.ColorUtils;
import app.util.ContextKt;

import display.DensityUtils;

import res.ColorRes;
import res.DimenRes;

public class RoundedEditText extends EditText {
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private RectF bounds = new RectF();

    private int strokeColor;

    private float normalStrokeWidth;

    private int focusedStrokeColor;

    private float focusedStrokeWidth;

    /**
     * The value of bounds.bottom at the last size change; scrolling never moves the outline bottom
     * below this number.
     */
    private float minBottom;

    /**
     * The last measured size. The outline is recomputed only when the size changes, so scroll
     * adjustments to bounds survive remeasures at the same size.
     */
    private int lastWidth, lastHeight;

    private float cornerRadius;
    private MainActivity2 activity;

    public RoundedEditText(MainActivity2 activity, String hint) {
        super(activity);
        this.activity = activity;

        // Excluding the field from autofill needs API 26 (O); older versions skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        if (hint != null && ! hint.isEmpty()) {
            setHint(hint);
        }

        ColorUtils.applyTint(this, "purple");
        setTextColor(Color.BLACK);
        applyHintColor();

        setMaxLines(4);

        normalStrokeWidth  = DensityUtils.dpToPx(1f);
        focusedStrokeWidth = DensityUtils.dpToPx(2f);

        // Both states use the same grey, so by default only the stroke width changes on focus
        // until setStrokePaintFocusedColor is called.
        strokeColor        = 0xFF979797;
        focusedStrokeColor = 0xFF979797;

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The paint is set from the current focus state so the first draw is right before any
        // onFocusChanged arrives.
        setStrokePaintColor(isFocused());
        setStrokePaintWidth(isFocused());

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);

        cornerRadius = DensityUtils.dpToPx(4f);

        applyPadding();

        // A transparent background leaves only the outline drawn in onDraw visible.
        setBackgroundResource(android.R.color.transparent);

        applyFont();

        ViewCompat.setAccessibilityDelegate(this, new EditTextAccessibility(this));
    }

    private void applyHintColor() {
        setHintTextColor(ContextCompat.getColor(getContext(), ColorRes.hint_text));
    }

    private void applyPadding() {
        int edgePadding = ContextKt.getDimenPx(getContext(), DimenRes.edit_text_vertical_padding);
        // Horizontal padding scales with GardafenSdk.defaultFontSize: at 1.5 the left padding is
        // 18px and the right 75px. Vertical padding comes from a dimension resource.
        int padding = Math.round((12 * GardafenSdk.defaultFontSize));
        int paddingRight = Math.round((50 * GardafenSdk.defaultFontSize));
        setPadding(padding, edgePadding, paddingRight, edgePadding);
    }

    private void setStrokePaintWidth(boolean isFocused) {
        if (isFocused) {
            strokePaint.setStrokeWidth(focusedStrokeWidth);
        }
        else {
            strokePaint.setStrokeWidth(normalStrokeWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill and then stroke are drawn before super.onDraw, so the text lies on top of the
        // outline.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setStrokePaintColor(focused);
        setStrokePaintWidth(focused);
        invalidate();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)   {
        // onKeyPreIme sees keys before the soft keyboard handles them, so a back press is noticed
        // here even while the keyboard is open. Both down and up events clear the flag.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            activity.keyboardShown = false;

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (lastWidth == getMeasuredWidth() && lastHeight == getMeasuredHeight())
            return;

        lastWidth  = getMeasuredWidth();
        lastHeight = getMeasuredHeight();

        // The outline is inset by half the wider of the two strokes so that neither is clipped at
        // the edges. A 4px focused stroke gives a 2px inset.
        float halfStrokeWidth = Math.max(normalStrokeWidth, focusedStrokeWidth) / 2f;

        // The top sits at half the top padding and the bottom at half the bottom padding above the
        // lower edge. With height 100, bottom padding 20 and inset 2, the bottom is 88.
        bounds.top    = getPaddingTop() / 2f - halfStrokeWidth;
        bounds.left   = halfStrokeWidth;
        bounds.right  = lastWidth - halfStrokeWidth;
        bounds.bottom = lastHeight - getPaddingBottom() / 2f - halfStrokeWidth;

        minBottom = bounds.bottom;
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

        // The bottom moves by the vertical scroll delta: scrolling down 30px adds 30 to
        // bounds.bottom. Scrolling back stops at minBottom.
        bounds.bottom += vert - oldVert;

        if (bounds.bottom < minBottom) {
            bounds.bottom = minBottom;
        }
    }

    /**
     * The fill starts transparent; this repaints it in the given colour.
     */
    public void setBackgroundFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * This public overload stores the unfocused colour and then reapplies whichever stored colour
     * matches the current focus. The private boolean overload only chooses between the two stored
     * colours.
     */
    public void setStrokePaintColor(int color) {
        strokeColor = color;
        setStrokePaintColor(isFocused());
        invalidate();
    }

    public void setStrokePaintFocusedColor(int color) {
        focusedStrokeColor = color;
        setStrokePaintColor(isFocused());
        invalidate();
    }

    private void setStrokePaintColor(boolean isFocused) {
        if (isFocused) {
            strokePaint.setColor(focusedStrokeColor);
        }
        else {
            strokePaint.setColor(strokeColor);
        }
    }

    private void applyFont() {
        FontUtils.setFont(this, AppFonts.fieldTitleLabelFont());
    }
}
