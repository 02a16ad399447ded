/*
 * Provides the shared shell for RelativeLayout form rows: the constructor stores the activity, the
 * display density and the field, and points the field's view back at this row. Subclasses build
 * their content by calling addTitle (or initTitle) and then the divider helpers, because the
 * bottom divider aligns to the title and highlighting recolors both dividers. Focus changes drive
 * setHighlighted, which gets its color from getHighlightColor. applyLayoutMargins turns the
 * field's dp padding and option flags into LinearLayout margins for the parent list.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;

public abstract class FormFieldBase extends RelativeLayout implements FormFieldView
{
    protected FormField field;
    public ImageView iconView;
    protected TextView titleView;
    protected View topDivider;
    protected View bottomDivider;

    protected MainActivity activity;

    protected void applyFont() { FontUtils.setFont(titleView, AppFonts.fieldBodyFont()); }

    public FormFieldBase(final MainActivity activity, final FormField field)
    {
        super(activity);
        this.density = activity.getResources().getDisplayMetrics().density;
        this.activity = activity;
        this.field = field;
        // Points the model's view reference at this row, so code holding only the FormField
        // reaches this view.
        field.view = this;
        // Below API 26 (Android O) the row gets the fieldBackground drawable; on newer versions no
        // background is set here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setBackgroundResource(DrawableRes.fieldBackground);
    }

    protected void addBottomDivider()
    {
        // Requires addTitle to have run first, because the ALIGN_BOTTOM rule reads titleView's id.
        bottomDivider = new View(activity);
        bottomDivider.setId(IdRes.bottomDivider);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(DimenRes.dividerHeight));
        params.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());
        bottomDivider.setLayoutParams(params);
        bottomDivider.setBackgroundColor(getResources().getColor(ColorRes.divider));
        addView(bottomDivider);
    }

    protected void addTitle(int titleColor)
    {
        titleView = new TextView(activity);
        titleView.setMinimumHeight(activity.getPixelSize(DimenRes.fieldMinHeight));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // With an icon, the title's right edge stops at the icon, so iconView must already carry
        // its id; without one a 20dp right margin is kept, e.g. 40px at density 2.
        if(iconView != null) {

            params.addRule(RelativeLayout.LEFT_OF, iconView.getId());

        } else {

            params.rightMargin = Math.round(20f * density);
        }

        int padding = getResources().getDimensionPixelSize(DimenRes.fieldPadding);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setId(IdRes.fieldTitle);
        titleView.setLayoutParams(params);
        // applyFont runs only once titleView exists, since it sets the font on that view; a
        // subclass override is applied here and again on refresh.
        applyFont();
        titleView.setTextColor(titleColor);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));

        addView(titleView);
    }

    protected void addTopDivider()
    {
        topDivider = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(DimenRes.dividerHeight));
        topDivider.setLayoutParams(params);
        topDivider.setBackgroundColor(getResources().getColor(ColorRes.divider));
        addView(topDivider);
    }

    /**
     * Highlighted rows use the screen's bar color when both field and screen are set, else the
     * highlight resource; unhighlighted rows return to the divider color the dividers start with.
     */
    protected int getHighlightColor(boolean isHighlighted)
    {
        if(isHighlighted) {

            if(field != null && field.screen != null) {

                return ColorUtils.parseColor(activity, field.screen.barColor);
            }
            return getResources().getColor(ColorRes.highlight);
        }
        return getResources().getColor(ColorRes.divider);
    }

    @Override
    public void refresh() { applyFont(); }

    @Override
    public FormField getField() { return field; }

    @Override
    public int getBottomMargin()
    {
        // Only rows flagged TDFieldOptionIsLast get extra space below; all others return 0.
        if (field.params.contains("TDFieldOptionIsLast")) {
            return getResources().getDimensionPixelSize(DimenRes.lastFieldBottomMargin);
        }
        return 0;
    }

    protected void applyLayoutMargins()
    {
        // Horizontal margin is formFieldMargin, doubled for TDFieldOptionIndent and zero for
        // footers, plus the scaled padding; e.g. a 16px margin with indent, density 2 and left
        // padding 8 gives 32 + 16 = 48px.
        int marg = getResources().getDimensionPixelSize(DimenRes.formFieldMargin);
        // The divider height is taken off the scaled bottom padding, e.g. 10dp at density 2 with a
        // 1px divider gives 19px.
        int mb = Math.round(field.padding.bottom * density) - getResources().getDimensionPixelSize(DimenRes.dividerHeight);

        if(field.params.contains("TDFieldOptionIndent")) {

            marg *= 2;
        }

        if(field.isFooter()) marg = 0;

        // Conditional-switch rows replace the bottom margin with fixed spacing and write
        // field.topMargin on the shared model; only a first dropdown row without
        // TDFieldOptionSkipVerticalPadding gets top spacing.
        if(field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
            if (field.params.contains("TDFieldOptionDropdownFirst") && !field.params.contains("TDFieldOptionSkipVerticalPadding")) {
                field.topMargin = getResources().getDimensionPixelSize(DimenRes.conditionalSwitchSpacing);
            } else {
                field.topMargin = 0;
            }
            mb = getResources().getDimensionPixelSize(DimenRes.conditionalSwitchSpacing);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int ml = marg + Math.round(field.padding.left * density),
                mt = Math.round(field.padding.top * density),
                mr = marg + Math.round(field.padding.right * density);

        // field.topMargin adds to the padding-derived top margin, so a value set on the model
        // elsewhere also takes effect here.
        lp.setMargins(ml, mt+field.topMargin, mr, mb);
        setLayoutParams(lp);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus always clears the highlight; gaining it highlights only outside touch mode,
        // so keyboard or D-pad navigation shows it and taps do not.
        if(! gainFocus) setHighlighted(false);
        else if(! isInTouchMode()) setHighlighted(true);
    }

    /**
     * Pixels per dp, set once in the constructor and used for every dp-to-pixel conversion in this
     * class.
     */
    protected float density;

    /**
     * topDivider and bottomDivider must both exist before this runs, so a subclass has to call
     * both add methods.
     */
    protected void setHighlighted(boolean isHighlighted)
    {
        int color = getHighlightColor(isHighlighted);
        topDivider.setBackgroundColor(color);
        bottomDivider.setBackgroundColor(color);
    }

    /**
     * Default title setup with black text; subclasses call addTitle directly to use another color.
     */
    protected void initTitle() { addTitle(Color.BLACK); }

    @Override public abstract void setFieldValue(Object fieldValue);
    @Override public abstract Object getFieldValue();
}
