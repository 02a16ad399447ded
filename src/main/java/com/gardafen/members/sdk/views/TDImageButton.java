/*
 * An ImageView used as a button. It tints itself with a button color and switches to a derived
 * highlight color while focused or touched. The platform focus highlight is turned off on API 26
 * and newer. For the messages button, when the voice assistant is on and the inbox has unread
 * messages, the unread count is appended to its content description.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;

import app.attachment.ColorUtils;

import res.IdRes;

public class TDImageButton extends ImageView {

    /**
     * Null until setButtonColor is called. While null, focus and touch never change the color
     * filter.
     */
    private Integer buttonColor;
    private int focusColor;

    public TDImageButton(Context context) {
        super(context);

        disableDefaultFocusHighlight();
    }

    public TDImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        disableDefaultFocusHighlight();
    }

    private void updateTint(boolean applyFocusedTint) {
        if (buttonColor == null)
            return;

        // Focus or touch takes priority over the base button color.
        if (applyFocusedTint) {
            setColorFilter(focusColor);
            return;
        }

        if (buttonColor != null) {
            setColorFilter(buttonColor);
        }
    }

    private void disableDefaultFocusHighlight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {

        // For example, a description of "Messages" with 3 unread items becomes "Messages 3 unread
        // messages.".
        if (getId() == IdRes.messagesButton && GardafenSdk.isVoiceAssistantEnabled() && MainActivity.controller.messageInbox.hasUnreadMessages()  ) {
            return super.getContentDescription().toString() + " " + MainActivity.controller.messageInbox.getUnreadMessageCount() + " unread messages.";
        }

        return super.getContentDescription();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        updateTint(focused);

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only DOWN and MOVE count as touched. UP or CANCEL restores the base color unless the
        // view is focused.
        boolean touched = (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE);

        updateTint(isFocused() || touched);

        return super.onTouchEvent(ev);
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        setColorFilter(color);
        // The highlight color is derived at the same moment, so the two colors always stay paired.
        focusColor = ColorUtils.getHighlightColor(color);
    }
}
