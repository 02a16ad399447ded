/*
 * Shows one photo slot of a form field as three stacked, centered layers: a placeholder image, a
 * loading spinner and a preview image. The private setItemState hides all three and then shows the
 * one that matches the new state, and it records that state. The slot registers itself as the
 * active item of its PhotoTakerLayout when it is built and again on a gated tap; the tap sends an
 * empty or filled slot to LOADING. setPreviewImage is the step that shows a picture and moves the
 * slot to DISPLAYING_IMAGE.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.attachment.ColorUtils;

import res.DimenRes;
import res.DrawableRes;

public final class PhotoTakerItem extends RelativeLayout
{

    public PhotoTakerItem(Activity activity, FormField formfield, PhotoTakerLayout phototakerlayout)
    {
        super(activity);
        field = formfield;
        mainActivity = (MainActivity)activity;
        parentLayout = phototakerlayout;
        // Runs before the child views exist, so the parent only receives the reference here.
        registerWithParent();
        String color = formfield.color;
        // The field's color string is used for both the background and the spinner tint.
        int backgroundColor = ColorUtils.parseColor(activity, color);
        // The parent layout replaces these params with its own height.
        setLayoutParams(new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(backgroundColor);
        defaultImage = new ImageView(activity);
        android.widget.RelativeLayout.LayoutParams imageParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        defaultImage.setImageDrawable(activity.getResources().getDrawable(DrawableRes.photoPlaceholder));
        defaultImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Children are added in order, so the preview, added last, draws on top of the placeholder
        // and spinner.
        addView(defaultImage, imageParams);
        loadingSpinner = new ProgressSpinner(activity);
        int spinnerSize = activity.getResources().getDimensionPixelSize(DimenRes.spinnerSize);
        android.widget.RelativeLayout.LayoutParams spinnerParams = new android.widget.RelativeLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Starts hidden; setItemState below picks the visible layer.
        loadingSpinner.setVisibility(View.GONE);
        addView(loadingSpinner, spinnerParams);
        loadingSpinner.setColorByFieldColor(color);
        previewImage = new ImageView(activity);
        android.widget.RelativeLayout.LayoutParams previewParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImage.setVisibility(View.GONE);
        addView(previewImage, previewParams);
        setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
    }

    private void hideAllViews()
    {
        defaultImage.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        previewImage.setVisibility(View.GONE);
    }

    private void registerWithParent()
    {
        if(parentLayout != null)
        {
            parentLayout.setActivePhotoTakerItem(this);
        }
    }

    private void setItemState(ItemState itemstate)
    {
        // Hiding everything first leaves only the layer chosen below visible.
        hideAllViews();
        if(itemstate == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING)
        {
            loadingSpinner.setVisibility(View.VISIBLE);
            if(previewImage.getVisibility() == View.VISIBLE)
            {
                previewImage.setVisibility(View.GONE);
            }
        } else
        if(itemstate == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT)
        {
            defaultImage.setVisibility(View.VISIBLE);
        } else
        {
            previewImage.setVisibility(View.VISIBLE);
        }
        // Stored last, so getItemState reports the new state only after the views have switched.
        itemState = itemstate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        // Only when pendingTap is set does a touch re-register this slot and change its state.
        if(pendingTap)
        {
            registerWithParent();
            // an empty slot or a shown photo goes back to loading for a new picture
            switch(getItemState())
            {
            case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
                setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                break;

            case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
                setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                break;

            // A slot already in LOADING stays as it is.
            default:
                break;
            }
        }
        // The touch is never consumed, so other handlers still receive it.
        return false;
    }

    public void setPreviewImage(Bitmap bitmap)
    {
        // The bitmap is set before the switch so the preview already holds it when it becomes
        // visible.
        previewImage.setImageBitmap(bitmap);
        setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
    }

    public ItemState getItemState()
    {
        return itemState;
    }

    public Object getPreviewCard()
    {
        return previewCard;
    }

    ItemState itemState;
    Object previewCard;
    /**
     * Gates the tap handling in onTouchEvent.
     */
    boolean pendingTap = false;
    FormField field;
    MainActivity mainActivity;
    PhotoTakerLayout parentLayout;
    ImageView defaultImage;
    ProgressSpinner loadingSpinner;
    ImageView previewImage;

    public enum ItemState
    {
        FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT,
        FORM_PHOTO_TAKER_ITEM_STATE_LOADING,
        FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
    }
}
