/*
 * A single-choice ListView with its own generated id that, when a touch goes down on it, asks the
 * parents above it to stop intercepting, so it can scroll inside a scrolling screen.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The list of matching options shown under a search field while the user types. It keeps the
 * touch while the user scrolls it, so a scrolling screen around it does not take the gesture.
 */
public class OptionListView extends ListView {

    public OptionListView(Context context) {
        super(context);
        setId(generateViewId());
        setChoiceMode(CHOICE_MODE_SINGLE);
        setVerticalScrollBarEnabled(true);
        setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A ViewGroup clears the request at the start of each new gesture, so the request is made
        // again on every ACTION_DOWN; later events in the same gesture keep it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
