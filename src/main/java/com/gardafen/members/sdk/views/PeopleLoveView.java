/*
 * Renders a fixed, centred one-line banner for a form field: a localized "People" label, an icon,
 * and the analytics user token followed by "!". It holds no input value. The constructor builds
 * every child, registers the view in field.view and sets one content description so accessibility
 * reads the row as a single phrase. attachTo creates the view, inserts it at the given index and
 * applies field padding; refresh only reapplies the header font.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkHelperBase;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.FormFieldView;

import fieldlayout.ScreenFieldRenderer;

import res.DrawableRes;

public final class PeopleLoveView extends LinearLayout implements FormFieldView {
    public static String loveText = "loveGardafen";

    protected FormField field;

    private TextView peopleLabel;
    private TextView loveLabel;

    public PeopleLoveView(Context context, FormField field) {
        super(context);
        this.field = field;
        field.view = this;

        float scale = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        this.setLayoutParams(layoutParams);

        this.setOrientation(HORIZONTAL);
        // Children align to the bottom of the row so the icon and both labels share a lower edge.
        this.setGravity(Gravity.BOTTOM);

        peopleLabel = new TextView(context);
        peopleLabel.setTextColor(Color.BLACK);
        peopleLabel.setText(GardafenSdk.analytics.localize("People"));
        peopleLabel.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));
        this.addView(peopleLabel);
        this.setLabelFor(peopleLabel.getId());

        ImageView peopleIcon = new ImageView(context);
        LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Icon margins are in dp scaled by density; at density 2 they are 30 px left, 22 px right
        // and 17 px bottom, the bottom margin lifting the icon off the row's lower edge.
        imageLP.leftMargin = Math.round(15 * scale);
        imageLP.rightMargin = Math.round(11 * scale);
        imageLP.bottomMargin = Math.round(8.5f * scale);

        peopleIcon.setLayoutParams(imageLP);
        peopleIcon.setScaleType(ImageView.ScaleType.CENTER);
        peopleIcon.setImageResource(DrawableRes.people_icon);
        this.addView(peopleIcon);
        this.setLabelFor(peopleIcon.getId());

        loveLabel = new TextView(context);
        loveLabel.setTextColor(Color.BLACK);
        loveLabel.setText(GardafenSdk.analytics.getUserToken() + "!");
        loveLabel.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));
        this.addView(loveLabel);
        this.setLabelFor(loveLabel.getId());

        applyFonts();

        // The row is exposed to accessibility as one item, described by the localized "People Love
        // %s!" pattern filled with the user token.
        this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        SdkHelperBase analytics = GardafenSdk.analytics;
        setContentDescription(analytics.localize("People Love %s!", analytics.getUserToken()));
    }

    /**
     * Unlike ButtonFieldView.attachTo, this always reports success and applies field padding
     * whatever the parent type.
     */
    public static boolean attachTo(Context context, ViewGroup parent, FormField field, int index) {
        PeopleLoveView plv = new PeopleLoveView(context, field);

        ScreenFieldRenderer.Helper.addFieldView(plv, parent, index);
        ScreenFieldRenderer.Helper.applyFieldPadding(context, field);

        return true;
    }

    /**
     * Both labels share the header font; refresh calls this so font changes reach a banner that
     * already exists.
     */
    private void applyFonts() {
        FontUtils.setFont(loveLabel, AppFonts.fieldHeaderFont());
        FontUtils.setFont(peopleLabel, AppFonts.fieldHeaderFont());
    }

    @Override
    public void refresh() {
        applyFonts();
    }

    /**
     * The banner carries no value: setting and resetting do nothing and getFieldValue returns
     * null.
     */
    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public String getFieldValue() {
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
