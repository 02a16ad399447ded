/*
 * Renders a form field as an outlined button, with an optional value label on its trailing side.
 * The constructor reads the FormField for stroke, fill and text colors, margins, title and icon
 * tint. It also checks the view built for the previous field: if that view is another unterminated
 * button, it marks the edge the two share as joined. onMeasure caches the size, border width and
 * corner radius and clears the outline, and onDraw then rebuilds the outline from those values and
 * the join flags before filling and stroking it.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.PathFactory;
import app.util.ConstraintSetKt;

import display.DensityUtils;

import fieldlayout.ScreenFieldRenderer;
import fieldlayout.TextAlign;

import res.DimenRes;
import res.DrawableRes;
import res.IdRes;

public final class CallToActionButton extends CtaFieldView
{
    /**
     * Created only when the field's layout gives a backgroundColor; while null, onDraw strokes the
     * outline without filling it.
     */
    private Paint backgroundPaint;
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textColor = Color.BLACK;
    private TextView valueLabel;
    private FormField field;

    /**
     * Built lazily in onDraw and set back to null by onMeasure whenever the measured size changes,
     * so it always matches the current size.
     */
    private Path outlinePath;
    private float cornerRadius;
    private float borderWidth;
    private int viewWidth, viewHeight;

    public static String SETTINGS_BUTTON_TAG = "settingsButton";

    /**
     * Uses the layout's borderThickness multiplied by GardafenSdk.defaultFontSize when present,
     * otherwise the BORDER_WIDTH dimension; for example, a thickness of 0.5 with defaultFontSize
     * 2.0 gives a 1.0 px stroke.
     */
    private float getBorderThickness()
    {
        if (field != null && field.layout != null && field.layout.borderThickness != null)
            return field.layout.borderThickness * GardafenSdk.defaultFontSize;
        else
            return getResources().getDimension(DimenRes.BORDER_WIDTH);
    }

    /**
     * Uses the layout's cornerRadius scaled by GardafenSdk.defaultFontSize when present, otherwise
     * falls back to GardafenSdk.getStatusBarHeight().
     */
    private float getCornerRadius()
    {
        if (field != null && field.layout != null && field.layout.cornerRadius != null)
            return field.layout.cornerRadius * GardafenSdk.defaultFontSize;
        else
            return GardafenSdk.getStatusBarHeight();
    }

    public CallToActionButton(Context context, FormField field)
    {
        super(context, field);
        this.field = field;
        // Turned on so that onDraw runs and paints the outline.
        setWillNotDraw(false);

        // With a null field, the default paints stay in place and no title, margins or joining are
        // applied.
        if (field == null)
            return;

        int borderWidth = getResources().getDimensionPixelSize(DimenRes.BORDER_WIDTH);
        int inset = getResources().getDimensionPixelSize(DimenRes.FIELD_INSET);
        // Footer buttons drop the side inset so they span the full parent width.
        if (field.isFooter())
            inset = 0;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        if (field.layout != null && field.layout.backgroundColor != null)
        {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(ColorUtils.parseColor(context, field.layout.backgroundColor));
        }
        if (field.color.isEmpty())
            strokePaint.setColor(0xFFA9A9A9);
        else
            strokePaint.setColor(ColorUtils.parseColor(context, field.color));
        // Padding values are scaled by defaultFontSize, and the side inset is added to them. The
        // top margin is pulled up by one border width, so this button's top edge overlaps whatever
        // sits above it by that amount.
        ctaLayoutParams.setMargins(Math.round(field.padding.left * GardafenSdk.defaultFontSize) + inset,
                -borderWidth + Math.round(field.padding.top * GardafenSdk.defaultFontSize) + field.topMargin,
                inset + Math.round(field.padding.right * GardafenSdk.defaultFontSize),
                Math.round(field.padding.bottom * GardafenSdk.defaultFontSize));
        setLayoutParams(ctaLayoutParams);
        if (!field.textColor.isEmpty())
            textColor = ColorUtils.parseColor(context, field.textColor);

        if (!field.title.isEmpty())
        {
            getLabel().setText(field.title);
            getLabel().setTextColor(textColor);
            applyFonts();
            if (GardafenSdk.isInForeground)
            {
                // Only set while the SDK is in the foreground; a field named pay with title Pay
                // now gives _CallToActionButton_pay|PAY NOW.
                setContentDescription("_CallToActionButton_" + field.name + "|" + field.title.toUpperCase());
            }
        }

        // Icon tint precedence: a non-empty iconColor value on the field wins, then the field's
        // textColor, then lightGray.
        Object value = AppUtils.findValue(field, "iconColor");
        String iconColor = "lightGray";
        if (value instanceof String && !((String)value).isEmpty())
            iconColor = (String)value;
        else if (!field.textColor.isEmpty())
            iconColor = field.textColor;
        getIcon().setColorFilter(ColorUtils.parseColor(context, iconColor));

        Pair<FormField, View> result = AppUtils.findPreviousField(field);
        // When the previous field's view is a button not marked as last, the two share an edge:
        // the previous button's bottom and this button's top are joined, so their outlines are
        // drawn as one continuous group.
        if (isJoinable(result.first, result.second))
        {
            CallToActionButton btn = (CallToActionButton) result.second;
            btn.joinBottom();
            joinTop();
        }
        else
            applyBackground();

        // Replaces only the horizontal padding with 24dp on each side and keeps the vertical
        // padding that the view already has.
        int move = DensityUtils.dpToPx (24);
        setPadding(move, getPaddingTop(), move, getPaddingBottom());
        setTextAlign (TextAlign.LEFT);
    }

    /**
     * Adds a button for the field to the parent. The field's own padding is applied only when the
     * parent is a ConstraintLayout. Returns whatever addToParent reports.
     */
    public static boolean create(Context context, ViewGroup view, FormField field, int layoutWidth)
    {
        // Fields without an image get the forward chevron icon by default; note that this writes
        // the default into the field itself.
        if (TextUtils.isEmpty(field.image))
            field.image = "icn_carrot_fwd_12";

        CallToActionButton cta = new CallToActionButton(context, field);
        boolean success = ScreenFieldRenderer.Helper.addToParent(context, view, layoutWidth, cta, field);
        if (view instanceof ConstraintLayout)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field);
        return success;
    }

    @Override
    public void refresh()
    {
        applyFonts();
    }

    private boolean bottomJoined, topJoined;

    private void joinBottom()
    {
        bottomJoined = true;
        applyBackground();
    }

    private void joinTop()
    {
        topJoined = true;
        applyBackground();
    }

    /**
     * Clones the current constraints, so the existing layout is kept. It then places the value
     * label in a horizontal chain between the two value anchors, with width 0 so that it fills the
     * space between them, 8dp margins at each end, and vertical centering on the parent (id 0).
     */
    private void constrainValueLabel()
    {
        if (valueLabel == null)
            return;
        int vId = valueLabel.getId();
        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.constrainWidth(vId, 0);
        set.constrainHeight(vId, ConstraintSet.WRAP_CONTENT);
        set.addToHorizontalChainRTL(vId, IdRes.VALUE_START_ANCHOR, IdRes.VALUE_END_ANCHOR);
        set.centerVertically(vId, 0);
        set.setMargin(vId, ConstraintSet.START, DensityUtils.dpToPx (8));
        set.setMargin(vId, ConstraintSet.END, DensityUtils.dpToPx (8));
        set.applyTo(this);
        ConstraintSetKt.applyFlowVisibility(set, this);
    }

    private void applyFonts()
    {
        if (valueLabel != null)
            FontUtils.setFont(valueLabel, AppFonts.fieldBodyFont());

        // The title font depends on the result of GardafenSdk.loadStatusBarHeight(); the value
        // label always uses the field body font.
        if (GardafenSdk.loadStatusBarHeight())
            FontUtils.setFont(this.getLabel(), AppFonts.cellActionButtonFont());
        else
            FontUtils.setFont(this.getLabel(), AppFonts.fieldBodyFont());
    }

    /**
     * On the first call this creates, constrains and styles the value label; later calls reuse it
     * and change only its text, color and weight.
     */
    public void setValue(String value, int color, boolean bold)
    {
        if (valueLabel == null)
        {
            int vId = ViewGroup.generateViewId();
            valueLabel = new TextView(getContext());
            valueLabel.setId(vId);
            valueLabel.setGravity(Gravity.END);
            addView(valueLabel);
            constrainValueLabel();
            applyFonts();
        }
        valueLabel.setText(value);
        valueLabel.setTextColor(color);
        FontUtils font = AppFonts.fieldBodyFont();
        // This typeface replaces the one that applyFonts set, so the bold flag decides the final
        // weight of the value text.
        if (bold)
            valueLabel.setTypeface(font.inBold().getTypeface());
        else
            valueLabel.setTypeface(font.inLight().getTypeface());
    }

    @Override
    public int getBottomMargin()
    {
        // Only fields marked as the last option get the extra bottom spacing; all others return 0.
        if (field.params.contains("TDFieldOptionIsLast"))
            return getResources().getDimensionPixelSize(DimenRes.LAST_OPTION_BOTTOM_MARGIN);
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (outlinePath == null)
            updatePath();
        // The fill is drawn before the stroke so that the border stays visible on top of it.
        if (backgroundPaint != null)
            canvas.drawPath(outlinePath, backgroundPaint);
        canvas.drawPath(outlinePath, strokePaint);
    }

    /**
     * Builds the outline path drawn in onDraw, shaped by the joined edges
     */
    private void updatePath()
    {
        // Half the stroke width is passed in because a stroke is drawn centered on its path.
        float halfBorder = borderWidth / 2.0f;
        if (topJoined)
        {
            outlinePath = PathFactory.createTopJoinedPath(viewWidth, viewHeight, halfBorder, cornerRadius);
            // A button joined on both edges replaces the top-joined shape with a capsule path,
            // which takes no corner radius.
            if (bottomJoined)
                outlinePath = PathFactory.createCapsulePath(viewWidth, viewHeight, halfBorder);
        }
        else if (bottomJoined)
            outlinePath = PathFactory.createBottomJoinedPath(viewWidth, viewHeight, halfBorder, cornerRadius);
        else
            outlinePath = PathFactory.createRoundedPath(viewWidth, viewHeight, halfBorder, cornerRadius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Size, stroke width and radius are recomputed only when the measured size changes;
        // clearing the path forces onDraw to rebuild it.
        if (viewWidth != getMeasuredWidth() || viewHeight != getMeasuredHeight())
        {
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
            borderWidth = getBorderThickness();
            strokePaint.setStrokeWidth(borderWidth);
            cornerRadius = getCornerRadius();
            outlinePath = null;
        }
    }

    private void applyBackground()
    {
        this.setBackgroundResource(DrawableRes.CTA_BACKGROUND);
    }

    /**
     * previousField is read only after the instanceof check passes.
     */
    private boolean isJoinable(FormField previousField, View previousView)
    {
        return previousView instanceof CallToActionButton && !previousField.params.contains("TDFieldOptionIsLast");
    }
}
