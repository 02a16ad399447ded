package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The count of unread message-center items, shown as a small label; hidden while the count is 0.
 */
public class UnreadBadgeView extends AppCompatTextView {

    private int unreadCount;

    public UnreadBadgeView(Context context) {
        this(context, null);
    }

    public UnreadBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setUnreadCount(0);
    }

    /** Shows the count, or hides the badge when there is nothing unread. */
    public void setUnreadCount(int count) {
        unreadCount = Math.max(0, count);
        setText(String.valueOf(unreadCount));
        setVisibility(unreadCount > 0 ? VISIBLE : GONE);
    }

    /** Whether any message-center item is unread. */
    public boolean hasUnreadMessages() {
        return unreadCount > 0;
    }

    public int getUnreadMessageCount() {
        return unreadCount;
    }
}
