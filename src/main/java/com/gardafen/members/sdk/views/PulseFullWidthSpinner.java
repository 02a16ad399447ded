/*
 * A DropDownSpinner that, after each layout, sets its drop-down list to the parent's width and
 * shifts it left by its own offset so the list starts at the parent's left edge. Each click first
 * fades it briefly, then does the normal click.
 */
package com.gardafen.members.sdk.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A drop-down spinner whose list is as wide as the field row holding it (not just the spinner),
 * and which pulses briefly when tapped.
 */
public class PulseFullWidthSpinner extends DropDownSpinner {

    private static final long PULSE_DURATION_MS = 200;

    public PulseFullWidthSpinner(Context context) {
        super(context, null, android.R.attr.spinnerStyle);
    }

    public PulseFullWidthSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The list spans the parent row and starts at the row's left edge.
        if (getParent() instanceof View) {
            View row = (View) getParent();
            // A parent not yet laid out has width 0; this pass is skipped and the earlier setting
            // stays.
            if (row.getWidth() > 0) {
                setDropDownWidth(row.getWidth());
                // left is the spinner's position inside the parent; for a spinner at 48 px in a
                // 400 px row, the list is 400 px wide and moved 48 px left.
                setDropDownHorizontalOffset(-left);
            }
        }
    }

    @Override
    public boolean performClick() {
        pulse();
        return super.performClick();
    }

    private void pulse() {
        // The fade goes from full opacity to half and back within 200 ms, starting alongside the
        // click rather than delaying it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.5f, 1f);
        animator.setDuration(PULSE_DURATION_MS);
        animator.start();
    }
}
