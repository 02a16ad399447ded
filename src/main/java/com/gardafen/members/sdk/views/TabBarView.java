/*
 * Builds a horizontal row of tappable tabs from the JSON object stored under "field_data" in the
 * field's data. Each tab is a vertical column with an optional icon above a label. Widths, spacing
 * and icon sizes come from that JSON in dp and are scaled by display density. Tapping a tab passes
 * its "url" string to the ScreenActions listener's setTitle. The bar holds no value, and reset,
 * refresh and setFieldValue do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import app.screens.ScreenActions;

import fieldlayout.ScreenFieldRenderer;

import res.DrawableRes;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TabBarView extends LinearLayout implements FormFieldView {
    public static String typeName = "tabBar";
    /**
     * The sentinels -1, -1 and -2 remain only when there is no field_data object, in which case no
     * tabs are built. Otherwise optInt replaces them, using 0 for any missing key.
     */
    private int tabSpacing = -1;
    private int labelTopSpacing = -1;
    private int tabWidth = -2;

    private FormField field;
    private Context context;
    private ScreenActions tabListener;
    private float density;

    public TabBarView(Context context, FormField field, ScreenActions tabListener) {
        super(context);
        this.field = field;
        this.context = context;
        this.tabListener = tabListener;
        density = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding is in dp, so padding.left 4 at density 2.5 gives a 10 px margin. field.topMargin
        // is added to the top without scaling.
        params.setMargins(Math.round(field.padding.left * density), Math.round(field.padding.top * density) + field.topMargin, Math.round(field.padding.right * density), Math.round(field.padding.bottom * density));
        setLayoutParams(params);
        setGravity(Gravity.CENTER_HORIZONTAL);

        Object object = field.data.get("field_data");

        // Anything other than a JSONObject, including a missing entry, leaves the bar empty.
        if (object != null && object instanceof JSONObject) {
            JSONObject fieldData = (JSONObject) object;
            tabWidth = fieldData.optInt("tab_width");
            tabSpacing = fieldData.optInt("tab_spacing");
            labelTopSpacing = fieldData.optInt("label_top_spacing");
            JSONArray tabs = fieldData.optJSONArray("tabs");

            if (tabs != null) {
                for (int i = 0; i < tabs.length(); i++) {
                    addTab(tabs.optJSONObject(i));
                    // Spacers go only between tabs, so three tabs get two spacers. A tab_spacing
                    // of 0, or a missing one, adds none.
                    if (tabSpacing != 0 && i != tabs.length() - 1)
                        addSpacer();
                }
            }
        }
    }

    private void addSpacer() {
        View spacer = new View(context);
        // The spacer spans the full height and is tab_spacing dp wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(density * tabSpacing), ViewGroup.LayoutParams.MATCH_PARENT);
        spacer.setLayoutParams(params);
        addView(spacer);
    }

    private void addTab(final JSONObject tabData) {
        // Array entries that are not JSON objects come through optJSONObject as null and are
        // skipped.
        if (tabData == null) return;

        LinearLayout pressableLayout = new LinearLayout(context);
        pressableLayout.setOrientation(VERTICAL);
        // Each tab's children are centred horizontally and pushed to the bottom.
        pressableLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        // Each tab is tab_width dp wide; for example, 80 at density 2 gives 160 px.
        LinearLayout.LayoutParams pressableParams = new LinearLayout.LayoutParams(Math.round(density * tabWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        pressableLayout.setLayoutParams(pressableParams);
        pressableLayout.setBackgroundResource(DrawableRes.tab_item_bg);
        addView(pressableLayout);

        TextView label = new TextView(context);
        LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // When field_data is present, labelTopSpacing is never -1, so a missing label_top_spacing
        // gives a 0 margin.
        if (labelTopSpacing != -1)
            labelParams.topMargin = Math.round(density * labelTopSpacing);

        label.setLayoutParams(labelParams);
        label.setGravity(Gravity.CENTER_HORIZONTAL);

        FontUtils font = AppFonts.tagLabelFont();

        if (field.params.contains("TDFieldOptionBold")) {
            FontUtils.setFont(label, font.inBold());
        } else {
            FontUtils.setFont(label, font);
        }

        label.setText(tabData.optString("title"));
        label.setTextColor(-14606021);
        // Line breaks in the title are read out as spaces.
        label.setContentDescription(label.getText().toString().replace("\n", " "));
        AppUtils.styleLabel(label);
        pressableLayout.addView(label);

        ImageView imageView = new ImageView(context);
        loadIcon(imageView, tabData.optString("icon"));
        applyIconSize(imageView, tabData.optInt("icon_width"), tabData.optInt("icon_height"));
        applyIconTint(imageView, tabData.optString("icon_tint"));
        // Index 0 puts the icon above the label, which was added first.
        pressableLayout.addView(imageView, 0);

        pressableLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures tabData, so the url is read from the JSON on every tap.
                tabListener.setTitle(tabData.optString("url"));
            }
        });
    }

    /**
     * Places the bar through the shared renderer helper and applies field padding only for a
     * ConstraintLayout parent. It always returns true.
     */
    public static boolean attachTo(Context context, ViewGroup parent, FormField field, int index, ScreenActions tabListener) {
        TabBarView view = new TabBarView(context, field, tabListener);
        ScreenFieldRenderer.Helper helper = ScreenFieldRenderer.Helper;
        helper.addFieldView(view, parent, index);
        if (parent instanceof ConstraintLayout) {
            helper.applyFieldPadding(context, field);
        }
        return true;
    }

    private void loadIcon(ImageView view, String iconName) {
        int drawableId = AppUtils.getDrawableId(context, iconName);
        // An icon name with no matching drawable leaves the ImageView empty.
        if (drawableId != 0) {
            view.setImageResource(drawableId);
        }
    }

    private void applyIconSize(ImageView view, int width, int height) {
        // If either size is 0, as when a key is missing, the icon keeps the default layout
        // parameters it gets when added. Otherwise, for example, 24 by 24 at density 3 gives 72 by
        // 72 px.
        if (width == 0 || height == 0) return;
        LayoutParams iconParams = new LayoutParams(Math.round(width * density), Math.round(height * density));
        view.setLayoutParams(iconParams);
    }

    private void applyIconTint(ImageView iconView, String color) {
        // optString gives an empty string for a missing icon_tint, which leaves the icon untinted.
        if (color.isEmpty()) return;
        iconView.setColorFilter(ColorUtils.parseColor(context, color));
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

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setFieldValue(Object value) {

    }
}
