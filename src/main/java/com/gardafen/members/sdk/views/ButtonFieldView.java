/*
 * Builds a tappable form row from a FormField: an optional tinted icon and an optional bold title
 * side by side, with margins, alignment and footer handling taken from the field. The constructor
 * stores the row in field.view and sets a click listener that forwards to the field's
 * clickActionListener, so the row holds no value of its own. attachTo creates the row and inserts
 * it into a parent group. The FormFieldView value methods do nothing; only refresh does work,
 * reapplying the title font.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.accessibility.FormTextLabelAccessibility;
import app.attachment.AppFonts;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;
import res.DrawableRes;

public final class ButtonFieldView extends LinearLayout implements FormFieldView {
    public static String typeName = "button";
    private FormField field;
    private FormTextLabelTextView titleView;

    /**
     * Reads field.clickActionListener at click time rather than at construction, so a listener
     * assigned to the field later still gets the action; with none set, a tap does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (field.clickActionListener != null)
                field.clickActionListener.onFieldAction(field);
        }
    };

    public ButtonFieldView(Activity activity, FormField field) {
        super(activity);
        this.field = field;
        // Links the field back to this view so code holding only the FormField can reach the
        // rendered row.
        field.view = this;

        int padding = getResources().getDimensionPixelSize(DimenRes.defaultPadding);
        // The right margin keeps the default padding even for footers; only the left side drops to
        // zero below.
        int rightMargin = getResources().getDimensionPixelSize(DimenRes.defaultPadding);
        float scale = getResources().getDisplayMetrics().density;

        if (field.isFooter()) {
            padding = 0;
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 0;

        // These options are checked in this order and only the first one present applies. The
        // first three align the whole row in its parent; TDFieldOptionGravityCenter instead
        // centres the icon and title inside the row.
        if (field.params.contains("TDFieldOptionCenter")) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.params.contains("TDFieldOptionRight")) {
            lp.gravity = Gravity.RIGHT;
        } else if (field.params.contains("TDFieldOptionLeft")) {
            lp.gravity = Gravity.LEFT;
        } else if (field.params.contains("TDFieldOptionGravityCenter")) {
            setGravity(Gravity.CENTER);
        }

        // Field padding is scaled by display density and added to the base margins; for example,
        // density 2 and padding.left 8 give a left margin of 16 px plus the default padding, or 16
        // px alone for a footer. topMargin is added unscaled.
        lp.setMargins(padding + Math.round(field.padding.left * scale), Math.round(field.padding.top * scale) + field.topMargin, rightMargin + Math.round(field.padding.right * scale), Math.round(field.padding.bottom * scale));

        this.setLayoutParams(lp);

        if (!field.image.isEmpty()) {
            ImageView imageView = new ImageView(activity);
            LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            imageView.setLayoutParams(imageLP);

            // The image name becomes a drawable resource name by lowercasing and turning hyphens
            // into underscores, so "Arrow-Right" looks up arrow_right. An id of 0 means there is
            // no such drawable; the ImageView is still added, just empty.
            int id = activity.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());
            if (id != 0)
                imageView.setImageResource(id);

            if (!field.color.isEmpty()) {
                imageView.setColorFilter(ColorUtils.getColor(activity, field.color));
            } else {
                imageView.setColorFilter(Color.BLACK);
            }

            // The icon is hidden from accessibility so only the row's own description is read.
            imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

            addView(imageView);
        }

        if (!field.title.isEmpty()) {
            titleView = new FormTextLabelTextView(activity, field);

            titleView.setText(field.title);
            titleView.refreshLinks();

            addView(titleView);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 10 dp gap between the icon and the title, scaled by density.
            params.leftMargin = Math.round(10 * scale);
            params.gravity = Gravity.CENTER_VERTICAL;

            titleView.setLayoutParams(params);
        }

        applyTitleFont();

        setOnClickListener(clickListener);
        setFocusable(true);
        // The row takes focus as a single unit; its children never receive focus on their own.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        if (!field.title.isEmpty()) {
            setContentDescription(field.title);
        }

        setBackgroundResource(DrawableRes.background);

        // titleView is still null here when the field has no title.
        ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibility(this, field, titleView));
    }

    /**
     * Returns whatever addToParent reports. Field padding goes through the helper only when the
     * parent is a ConstraintLayout.
     */
    public static boolean attachTo(MainActivity activity, ViewGroup group, FormField field, int index) {
        ButtonFieldView bfv = new ButtonFieldView(activity, field);

        boolean ret = ScreenFieldRenderer.Helper.addToParent(activity, group, index, bfv, field);

        if (group instanceof ConstraintLayout)
            ScreenFieldRenderer.Helper.applyFieldPadding(activity, field);

        return ret;
    }

    /**
     * Does nothing when the field had no title. refresh also calls this, so font changes reach
     * rows that already exist.
     */
    private void applyTitleFont() {
        if (titleView != null) {
            FontUtils.setFont(titleView, AppFonts.fieldBodyFont().inBold());
        }
    }

    @Override
    public void refresh() {
        applyTitleFont();
    }

    /**
     * A button holds no value, so setting and resetting are no-ops and getFieldValue always
     * returns null.
     */
    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
    @Override
    public FormField getField() {
        return field;
    }
}
