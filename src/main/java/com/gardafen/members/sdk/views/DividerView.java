/*
 * Draws a horizontal rule inside a form as a plain colored View. The line thickness comes from the
 * field's text, and its margins come from the field padding. It implements FormFieldView so it can
 * sit among input fields, but it holds no value and its reset and refresh do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import com.gardafen.members.sdk.data.FormField;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;

public final class DividerView extends View implements FormFieldView
{
    private FormField field;

    public static String dividerTag = "divider";

    public DividerView(Context context, FormField field)
    {
        super(context);
        this.field = field;

        // An empty color string gives a black line.
        if (!field.color.isEmpty())
            this.setBackgroundColor(ColorUtils.parseColor(context, field.color));
        else
            this.setBackgroundColor(Color.BLACK);

        float density = getResources().getDisplayMetrics().density;
        // The parsed value is in dp; for example, 2 at density 3.0 gives a 6 px line, and -1 gives
        // a 1 dp line.
        int lineHeight = AppUtils.parseLineHeight(field.text); // -1 falls back to 1dp
        if (lineHeight == -1)
            lineHeight = Math.round(density);
        else
            lineHeight = Math.round(lineHeight * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, lineHeight);

        int inset = getResources().getDimensionPixelSize(DimenRes.FIELD_INSET);
        // Edge-to-edge dividers drop the side inset; the padding is still applied.
        if (field.params.contains("TDFieldOptionEdgeToEdge"))
            inset = 0;
        // Unlike the button fields, the padding here is scaled by screen density.
        params.setMargins(Math.round(field.padding.left * density) + inset,
                Math.round(field.padding.top * density) + field.topMargin,
                inset + Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));
        setLayoutParams(params);
    }

    /**
     * Always returns true; the field's padding is applied only when the parent is a
     * ConstraintLayout.
     */
    public static boolean attach (Context context, ViewGroup view, FormField field, int layoutWidth)
    {
        DividerView dv = new DividerView(context, field);
        ScreenFieldRenderer.Helper.addFieldView(dv, view, layoutWidth);
        if (view instanceof ConstraintLayout)
            ScreenFieldRenderer.Helper.applyFieldPadding(context, field);
        return true;
    }

    @Override
    public FormField getField()
    {
        return field;
    }

    @Override
    public Object getFieldValue()
    {
        return null;
    }

    @Override
    public void setFieldValue(Object value)
    {

    }

    @Override
    public int getBottomMargin()
    {
        return 0;
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void refresh()
    {
        // We don't need to refresh the Dividers
    }
}
