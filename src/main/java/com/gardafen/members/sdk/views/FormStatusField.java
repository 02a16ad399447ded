/*
 * Renders a read-only status row: a filled circle in the field's color drawn at the left edge,
 * with the field title centered over it or a white drawable icon in its place, and the field text
 * beside it. Extra data comes from a field_data JSON object. Its isSubStatus flag shrinks the
 * circle and hides the title, and its formattedStatusChangeDate adds a date line under the text.
 * getFieldValue returns null, and the setter, refresh and reset do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;

import org.json.JSONObject;

public final class FormStatusField extends RelativeLayout implements FormFieldView
{
    public static String viewType = "formBullet";
    private FormField field;
    private TextView titleView;
    private TextView valueView;
    private Paint bulletPaint;

    private int defaultPadding;
    private int iconSize;

    /**
     * Stays null when field_data is absent or not a JSONObject; addStatusDate then adds nothing.
     */
    private JSONObject fieldData = null;
    private boolean subStatus;

    public FormStatusField(Context context, FormField field)
    {
        super(context);
        this.defaultPadding = getResources().getDimensionPixelSize(DimenRes.formFieldMargin);
        this.titleView = new TextView(getContext());
        this.valueView = new TextView(getContext());
        this.bulletPaint = new Paint();

        this.field = field;
        this.field.view = this;

        this.iconSize = getResources().getDimensionPixelSize(DimenRes.bulletSize);
        Object fieldDataObj = field.data.get("field_data");
        if (fieldDataObj != null && fieldDataObj instanceof  JSONObject) {

            fieldData = (JSONObject)fieldDataObj;
            // optBoolean yields false for a missing key, so a plain status is the default.
            subStatus = fieldData.optBoolean("isSubStatus");
        }

        // ViewGroups skip onDraw by default; clearing this flag lets the bullet circle be painted.
        setWillNotDraw(false);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Order matters: fieldData is parsed above for addStatusDate, the value view must exist to
        // anchor the date below it, and addIconImage runs after addTitle because it hides the
        // title.
        addTitle();
        addValue();
        addStatusDate();
        addIconImage();

        // field.color is parsed once here, and the same paint is reused on every draw.
        int bulletColor = ColorUtils.parseColor(context, field.color);
        bulletPaint.setAntiAlias(true);
        bulletPaint.setColor(bulletColor);
    }

    private void addIconImage()
    {
        // Drawable names are lowercase with underscores, so "Check-Circle" becomes "check_circle";
        // getIdentifier returns 0 when no such drawable exists, and the title then stays visible.
        if (field.image.isEmpty()) return;

        String iconName = field.image
                .toLowerCase()
                .replace("-", "_");

        int iconId = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
        if (iconId == 0) return;

        // The icon takes the title's place and is tinted white like the title text over the
        // circle.
        titleView.setVisibility(GONE);
        ImageView v = new ImageView(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        params.addRule(CENTER_VERTICAL);
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setLayoutParams(params);
        v.setImageResource(iconId);
        v.setColorFilter(Color.WHITE);

        addView(v);
    }

    private void addTitle()
    {
        // The title box is iconSize square, the same area the circle covers, so centered text sits
        // in the middle of the bullet.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        titleView.setLayoutParams(params);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);

        FontUtils.setFont(titleView, AppFonts.fieldHeaderFont());

        if (!field.title.isEmpty()) {

            titleView.setText(field.title);
        }
        addView(titleView);
    }

    private void addValue()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        // Text starts 12dp past the bullet; with a 40px icon at density 2 that is 40 + 24 = 64px.
        params.leftMargin = this.iconSize + Math.round(12f * getResources().getDisplayMetrics().density);
        params.topMargin = Math.round(5f * getResources().getDisplayMetrics().density);
        valueView.setLayoutParams(params);
        valueView.setTextColor(Color.BLACK);
        FontUtils.setFont(valueView, AppFonts.fieldBodyFont());

        if (!field.text.isEmpty()) {

            valueView.setText(field.text);
        }
        addView(valueView);
    }

    private void addStatusDate() {

        if (fieldData == null) return;
        String formattedDate = fieldData.optString("formattedStatusChangeDate");
        // A missing key also lands here, because optString returns an empty string for it, so no
        // date line is added.
        if (formattedDate.isEmpty()) return;

        TextView statusDateView = new TextView(getContext());
        statusDateView.setText(formattedDate);
        statusDateView.setTextColor(Color.BLACK);

        FontUtils.setFont(statusDateView, AppFonts.lightFont());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The value view gets an id only here, where something is positioned BELOW it.
        valueView.setId(View.generateViewId());
        params.addRule(BELOW, valueView.getId());
        params.leftMargin = this.iconSize + Math.round(12f * getResources().getDisplayMetrics().density);
        params.topMargin = Math.round(5f * getResources().getDisplayMetrics().density);
        statusDateView.setLayoutParams(params);
        addView(statusDateView);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reset() {
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The circle is centered at iconSize/2 across and half the height down; e.g. iconSize 40px
        // and height 100px give center (20, 50) and radius 20. Sub-statuses use a fixed 18dp
        // radius, 36px at density 2, and hide the title.
        float radius = (float)iconSize / 2f;
        if (subStatus) {
            radius = 18f * getResources().getDisplayMetrics().density;
            titleView.setVisibility(GONE);
        }
        canvas.drawCircle((float)iconSize / 2f, (float) getHeight() / 2f, radius, bulletPaint);
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return field;
    }

    public static boolean createAndAdd(Context context, ViewGroup container, FormField field, int insertAt)
    {
        // Builds the row, lets ScreenFieldRenderer.Helper insert it at insertAt, then applies the
        // field padding; the returned flag is addToParent's result.
        FormStatusField stateField = new FormStatusField(context, field);
        ScreenFieldRenderer.Helper helper = ScreenFieldRenderer.Helper;
        boolean result = ScreenFieldRenderer.Helper.addToParent(context, container, insertAt, stateField, field);
        helper.applyFieldPadding(context, field);

        return result;
    }
}
