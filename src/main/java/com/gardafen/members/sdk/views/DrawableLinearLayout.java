/*
 * Provides a LinearLayout that runs an optional DrawCallback on its canvas after its own drawing
 * in onDraw, so callers can paint over its content.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that lets a callback draw on its canvas
 */
public final class DrawableLinearLayout extends LinearLayout
{
    public DrawCallback drawCallback;

    public interface DrawCallback
    {
        void draw(Canvas canvas);
    }

    public DrawableLinearLayout(Context context)
    {
        super(context);
        // ViewGroups skip onDraw by default, so without this call the callback would not run.
        setWillNotDraw(false);
    }

    public DrawableLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (drawCallback != null)
        {
            drawCallback.draw(canvas);
        }
    }

}
