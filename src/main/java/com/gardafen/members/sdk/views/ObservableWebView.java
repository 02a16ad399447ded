/*
 * Extends WebView by overriding onScrollChanged, forwarding every scroll offset to one callback.
 * It also calls onScrolledToBottom only when the page moves into the bottom zone. atBottom holds
 * the result of the previous check, so staying at the bottom does not report again. Setting a
 * callback clears atBottom, so the next scroll that finds the page at the bottom reports to the
 * new callback.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that reports scrolling: each scroll, and reaching the bottom of the page (once per
 * arrival; scrolling up again re-arms it).
 */
public class ObservableWebView extends WebView {

    /** Hears the web view's scrolling. */
    public interface ScrollCallback {
        void onScrolledToBottom();

        default void onScroll(int scrollX, int scrollY) {
        }
    }

    private ScrollCallback scrollCallback;
    private boolean atBottom;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
        atBottom = false;
    }

    /** Whether the bottom of the page is in view (within one pixel). */
    public boolean isScrolledToBottom() {
        // The content height is scaled by screen density so it can be compared with the scroll
        // offset and view height; for example, a height of 1000 at density 2 gives 2000 px, so an
        // 800 px view is at the bottom from scrollY 1199.
        float contentHeight = getContentHeight() * getResources().getDisplayMetrics().density;
        return getScrollY() + getHeight() >= contentHeight - 1;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no callback set, atBottom is also left untouched.
        if (scrollCallback == null) return;
        scrollCallback.onScroll(l, t);
        boolean bottom = isScrolledToBottom();
        if (bottom && !atBottom) {
            scrollCallback.onScrolledToBottom();
        }
        // This is updated on every scroll, so scrolling up and away sets it back to false and
        // re-arms the bottom report.
        atBottom = bottom;
    }
}
