/*
 * Builds a dark rounded text bubble once per popup and reuses it for every show call. Each show
 * call sets the text, decides whether taps close the bubble and places it under or over an anchor
 * view. Sizes are given in dp and sp and turned into pixels with the display density at
 * construction.
 */
package app.attachment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small speech-bubble popup with a message, shown next to the view it explains.
 */
public final class ChatTooltipPopup extends PopupWindow {

    private final TextView messageView;

    public ChatTooltipPopup(final Context context, final PopupWindow.OnDismissListener onDismiss) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        messageView = new TextView(context);
        final int padding = Math.round(12 * density);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setMaxWidth(Math.round(260 * density));
        final GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(0xE6333333);
        bubble.setCornerRadius(8 * density);
        messageView.setBackground(bubble);
        setContentView(messageView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new GradientDrawable());
        if (onDismiss != null) {
            setOnDismissListener(onDismiss);
        }
    }

    /**
     * Shows the message below the anchor (above it when above is set); with dismissOnTouch a tap
     * anywhere closes it.
     */
    public void show(final View anchor, final String message, final boolean above, final boolean dismissOnTouch) {
        messageView.setText(message);
        setOutsideTouchable(dismissOnTouch);
        setFocusable(dismissOnTouch);
        if (dismissOnTouch) {
            messageView.setOnClickListener(v -> dismiss());
        }
        // The bubble is measured at its natural size, capped by the 260 dp max width, before
        // showing, because its height is needed for the offset when it goes above the anchor.
        messageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // showAsDropDown puts the bubble's top at the anchor's bottom; moving it up by both
        // heights puts its bottom at the anchor's top. For example, a 48 px anchor and a 100 px
        // bubble give -148.
        final int yOffset = above ? -(anchor.getHeight() + messageView.getMeasuredHeight()) : 0;
        showAsDropDown(anchor, 0, yOffset);
    }
}
