/*
 * Builds a vertical form-field view: an ActionButton header above a single PhotoTakerItem whose
 * height is two thirds of the usable screen width. The layout keeps a reference to the active
 * item, which each item also sets on itself through setActivePhotoTakerItem. attachTo is the entry
 * point that creates the layout, inserts it into a container at a given index and applies the
 * field padding. The constructor stores the layout as field.view.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FormField;

import app.attachment.FormFieldView;

import fieldlayout.ScreenFieldRenderer;

import widgets.ActionButton;

import java.util.ArrayList;

public final class PhotoTakerLayout extends LinearLayout implements FormFieldView {
    FormField field;
    private PhotoTakerItem activeItem;
    private ActionButton headerView;
    private ArrayList<PhotoTakerItem> itemViews;
    public static String PHOTO_TAKER_KEY = "photoTaker";


    public PhotoTakerLayout(Activity activity, final FormField field)
    {
        super(activity);
        this.field = field;
        float density = getResources().getDisplayMetrics().density;
        // The header sits above the photo item.
        setOrientation(LinearLayout.VERTICAL);
        // Item height: two thirds of the screen width without the horizontal padding
        int height = Math.round(((float)(getResources().getDisplayMetrics().widthPixels) - (density * (field.padding.left + field.padding.right))) * 2f / 3);
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        headerView = new ActionButton(activity, field);
        addView(headerView);
        itemViews = new ArrayList();
        // The loop runs once, so exactly one item is created.
        for(int i = 0; i < 1; i++)
        {
            PhotoTakerItem phototakeritem = new PhotoTakerItem(activity, field, this);
            // Replaces the MATCH_PARENT params the item sets on itself with the computed height.
            phototakeritem.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            // The item already registered itself in its constructor; this sets the same item
            // again.
            activeItem = phototakeritem;
            itemViews.add(phototakeritem);
            addView(phototakeritem);
        }

        // Back-reference so the form field can reach this view.
        field.view = this;
    }

    public static boolean attachTo(Activity activity, ViewGroup viewgroup, final FormField field, int index)
    {
        PhotoTakerLayout photoTakerLayout = new PhotoTakerLayout(activity, field);
        // The view is added before the padding is applied.
        ScreenFieldRenderer.Helper.addFieldView(photoTakerLayout, viewgroup, index);
        ScreenFieldRenderer.Helper.applyFieldPadding(activity, field);
        return true;
    }
    public PhotoTakerItem getActivePhotoTakerItem()
    {
        return activeItem;
    }

    @Override
    public int getBottomMargin()
    {
        return 0;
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
    public void refresh()
    {
    }

    @Override
    public void reset()
    {
    }

    public void setActivePhotoTakerItem(PhotoTakerItem phototakeritem)
    {
        activeItem = phototakeritem;
    }

    @Override
    public void setFieldValue(Object obj)
    {
    }
}
