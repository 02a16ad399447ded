package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FormField;

import res.DimenRes;

/**
 * An image view that adjusts the top margin of its parent LinearLayout whenever its measured
 * height changes.
 */

public final class TopAlignedImageView extends ImageView
{
    /**
     * Creates the image view
     *
     * @param context the context
     * @param style   the style for the form field
     */
    public TopAlignedImageView(Context context, FormField style)
    {
        super(context);
        this.bubbleStyle = style;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height is measured first, because the margin is derived from it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //If the height has changed change the top margin if the parent is a linear layout
        if(getMeasuredHeight() != lastMeasuredHeight)
        {
            // Acting only on a change keeps repeated measure passes from rewriting the margin.
            lastMeasuredHeight = getMeasuredHeight();
            ViewParent viewParent = getParent();

            //Only do this if the parent is a linear layout
            if (viewParent != null && viewParent instanceof LinearLayout)
            {
                LinearLayout layout = (LinearLayout) viewParent;

                if(layout.getLayoutParams() instanceof LinearLayout.LayoutParams)
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    // This sets the parent's margin within its own container. For example, a 100
                    // px height with a 40 px inset gives 30. A bottom padding of 4 at density 2
                    // gives 8. The top margin is then -30 + 8 = -22 px.
                    int inset = Math.round((lastMeasuredHeight - getResources().getDimension(DimenRes.imageTopInset))/2);
                    int value = Math.round(bubbleStyle.padding.bottom * getResources().getDisplayMetrics().density);
                    params.topMargin = -inset + value;
                }
            }
        }
    }

    /**
     * The last height of the image view.
     */
    private int lastMeasuredHeight;

    /**
     * The stylesheet for the Form Field that holds the image view.
     */
    private FormField bubbleStyle;
}
