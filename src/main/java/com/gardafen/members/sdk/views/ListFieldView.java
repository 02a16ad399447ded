/*
 * Lays out a list field vertically: an optional title label, then one bullet row per option. Field
 * params decide whether the rows are bold and numbered, and the field text colour tints both the
 * bullets and the text. Each row gets a fixed top margin. refresh restyles the existing children
 * in place rather than rebuilding them, and the view holds no value of its own.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.attachment.AppFonts;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;

import java.util.ArrayList;

import app.screens.ScreenActions;

public final class ListFieldView extends LinearLayout implements FormFieldView {

    public static String TYPE_NAME = "list";
    private FormTextLabelTextView titleView;
    private FormField field;
    /**
     * refresh walks the child views, not this list.
     */
    private ArrayList<BulletOptionView> optionViews = new ArrayList<>();
    private LinearLayout.LayoutParams layoutParams;

    public static boolean create(MainActivity2 context, ViewGroup parent, FormField field, int index, ScreenActions actions) {
        ListFieldView listFieldView = new ListFieldView(context, field, actions);
        ScreenFieldRenderer.Helper.addFieldView(listFieldView, parent, index);
        ScreenFieldRenderer.Helper.applyFieldPadding(context, field);
        return true;
    }

    public ListFieldView(MainActivity2 context, FormField field, ScreenActions actions) {
        super(context);
        this.field = field;
        this.field.view = this;

        setOrientation(VERTICAL);
        layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // Field padding is scaled and the side margin is added, with no footer or edge-to-edge
        // exception and no extra top margin.
        applyMargins();

        // The title label is created only for a non-empty title, so titleView can stay null.
        if (!field.title.isEmpty()) {
            titleView = new FormTextLabelTextView(context);
            titleView.setFormTextLabelAccessibilityDelegate(this.field);
            addView(titleView);
            titleView.setText(field.title);
            if (!field.textColor.isEmpty()) {
                titleView.setTextColor(ColorUtils.parseColor(context, this.field.textColor));
            }
        }

        for (FieldOption option : field.options) {
            BulletOptionView optionView = new BulletOptionView(context, option, actions);

            if (field.params.contains("TDFieldOptionBold")) {
                FontUtils.setFont(optionView.textView, AppFonts.boldFont());
                // The font changes the text size, so the columns are recomputed.
                optionView.updateLayout();
            }

            if (field.params.contains("TDFieldOptionNumber")) {
                // Numbers are one-based from the option's position, e.g. the third option shows
                // "3.". The follow-up updateLayout keeps the full column width, because the text
                // is no longer the bullet.
                optionView.bulletView.setText(String.format("%d.", field.options.indexOf(option) + 1));
                optionView.updateLayout();
            }

            if (!field.textColor.isEmpty()) {
                optionView.bulletView.setTextColor(ColorUtils.parseColor(context, this.field.textColor));
                optionView.textView.setTextColor(ColorUtils.parseColor(context, this.field.textColor));
            }

            addView(optionView);
            ((LayoutParams)optionView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(DimenRes.fieldDetailsTopMargin);
            optionViews.add(optionView);
        }
    }

    private void applyMargins() {
        int side_margin = getResources().getDimensionPixelSize(DimenRes.form_field_padding);
        layoutParams.setMargins(Math.round(GardafenSdk.scaleFactor * field.padding.left) + side_margin,
            Math.round(GardafenSdk.scaleFactor * field.padding.top),
            Math.round(GardafenSdk.scaleFactor * field.padding.right) + side_margin,
            Math.round(GardafenSdk.scaleFactor * field.padding.bottom));
        setLayoutParams(layoutParams);
    }

    @Override
    public void reset() {
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        // The list asks for the larger gutter below itself.
        return getResources().getDimensionPixelSize(DimenRes.form_field_large_gutter_height);
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void refresh() {
        // The title is bold under the bold param, otherwise it uses the field-title font.
        if (titleView != null) {
            if (field.params.contains("TDFieldOptionBold")) {
                FontUtils.setFont(titleView, AppFonts.boldFont());
            } else {
                FontUtils.setFont(titleView, AppFonts.fieldTitleLabelFont());
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child =  getChildAt(i);
            if (child instanceof com.gardafen.members.sdk.views.BulletOptionView) {
                com.gardafen.members.sdk.views.BulletOptionView childView = (com.gardafen.members.sdk.views.BulletOptionView)child;

                if (childView.textView != null) {
                    if (field.params.contains("TDFieldOptionBold")) {
                        FontUtils.setFont(childView.textView, AppFonts.boldFont());
                    } else {
                        // Without the bold param, the label reapplies its own default styling.
                        childView.textView.refresh();

                    }

                    MarginLayoutParams params = (MarginLayoutParams) childView.getLayoutParams();
                    params.topMargin = getResources().getDimensionPixelSize(DimenRes.fieldDetailsTopMargin);
                    childView.setLayoutParams(params);
                    // Recomputes the bullet and text columns after the font change.
                    childView.updateLayout();
                }
            }
        }
    }
}
