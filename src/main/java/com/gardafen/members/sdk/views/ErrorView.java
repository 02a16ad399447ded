/*
 * Provides an error text view that, on every measure pass, shifts itself down by its own measured
 * height and applies the error font.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

import app.attachment.AppFonts;

import com.gardafen.members.sdk.data.FontUtils;

/**
 * Simple class to support alert messages
 */
public final class ErrorView extends TDTextView
{
    public ErrorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The shift uses the height just measured, so it tracks changes in the text size.
        setTranslationY(getMeasuredHeight());
        FontUtils.setFont(this, AppFonts.errorFont());
    }

}
