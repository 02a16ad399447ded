// Stand-in for the TimesSquare calendar library's day cell (com.squareup.timessquare), which no
// served registry provides here: a cell view that knows whether its day may be picked.
package com.squareup.timessquare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CalendarCellView extends FrameLayout {
    private boolean selectable;

    public CalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the cell's day may be picked (a day in the allowed range). */
    public boolean isSelectable() {
        // Always false, since this stub has no setSelectable, unlike TimesSquare's cell, which is
        // marked per day.
        return selectable;
    }
}
