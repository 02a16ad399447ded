/*
 * A vertical LinearLayout that overrides dispatchDraw, not onDraw, so the callback runs even
 * though a ViewGroup skips its own onDraw by default. The children are drawn first, then
 * drawCallback paints on the same canvas, so its marks lie over the fields. The callback field is
 * read on each draw, so a change to it shows on the next draw that refresh requests.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The layout that holds a screen's fields (fieldsContainer, BaseScreen.contentView): a vertical
 * LinearLayout a screen can draw over through drawCallback (after the children, e.g. the line
 * joining status markers), and redraw with refresh once its children changed.
 */
public class ScreenContentView extends LinearLayout
{
    /** Optional; when null, only the children are drawn. */
    public DrawableLinearLayout.DrawCallback drawCallback;

    public ScreenContentView(Context context)
    {
        super(context);
    }

    public ScreenContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Draws the content again, the callback included, after its children changed. */
    public void refresh()
    {
        // This only schedules a redraw; the callback runs on the next frame.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (drawCallback != null)
        {
            drawCallback.draw(canvas);
        }
    }
}
