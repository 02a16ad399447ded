/*
 * A ScrollView that can be disabled or locked against touch, passes scroll changes on to
 * listeners, detects when a scroll comes to rest, and reports impressions of branded table rows.
 * Each scroll change calls the single listener, then the listener list, then checkImpressions.
 * checkImpressions walks the view tree for visible TableRows tagged with a branded ListItem and
 * reports only rows that were not visible on the previous pass. When a finger lifts, a
 * Choreographer callback polls scrollY each frame until it stops changing. It then notifies
 * MainActivity, but only when this view is the side menu's scroll view.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.list.ListItem;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

import res.IdRes;

import java.util.ArrayList;
import java.util.List;

public final class ScreenScrollView extends ScrollView {

    /**
     * Set through setOnScrollChangeListener and called before every listener in scrollListeners.
     */
    private ScrollChangeListener scrollListener;

    private List<ScrollChangeListener> scrollListeners = new ArrayList<>();

    private TableRowImpressionsListener impressionsListener;

    /**
     * Branded rows found visible on the previous check. A row is reported again only after it has
     * left the screen and come back. currentRows is reused as scratch space on each check.
     */
    private ArrayList<TableRow> visibleRows = new ArrayList<>();
    private ArrayList<TableRow> currentRows = new ArrayList<>();
    private Rect visibleRect = new Rect();

    /**
     * Set by lockScroll and settleScroll. While true, both touch handlers return false without
     * calling the superclass.
     */
    public boolean touchLocked;

    /**
     * True only while the latest intercepted or handled touch was accepted. settleScroll acts only
     * in that case.
     */
    private boolean touchActive;

    private boolean touchEnabled = true;

    public ScreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requests a smooth scroll to the current offset and then locks touch, so further gestures are
     * ignored until unlockScroll.
     */
    public void settleScroll() {

        if (touchActive) {
            this.smoothScrollTo(0, this.getScrollY());
            this.touchLocked = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (! touchEnabled || touchLocked) {
            touchActive = false;
            return false;
        }

        touchActive = true;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onAction();
        }

        for (ScrollChangeListener listener: scrollListeners) {
            listener.onAction();
        }

        checkImpressions();
    }

    /**
     * The contains check keeps each listener in the list once, so it is called once per scroll
     * change.
     */
    public void addScrollListener(ScrollChangeListener listener) {

        try {
            if (! scrollListeners.contains(listener)) {
                scrollListeners.add(listener);
            }

        } catch (Exception e) {}
    }

    public void removeScrollListener(ScrollChangeListener listener) {

        try {
            if (scrollListeners.contains(listener)) {
                scrollListeners.remove(listener);
            }

        } catch (Exception e) {}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (! touchEnabled || touchLocked) {
            touchActive = false;
            return false;
        }

        touchActive = true;

        // Resetting to -1 makes the first frame callback only record a baseline, never compare
        // against a stale offset.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastScrollY = -1;
            Choreographer.getInstance().postFrameCallback(scrollCheckCallback);
        }

        return super.onTouchEvent(ev);
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    /** Holds the scroll position: touches neither scroll nor reach the children until unlockScroll. */
    public void lockScroll() {
        touchLocked = true;
    }

    public void unlockScroll() {
        touchLocked = false;
    }

    /**
     * -1 means no baseline has been recorded yet for the current settle check.
     */
    int lastScrollY = -1;

    private Choreographer.FrameCallback scrollCheckCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {

            if (lastScrollY == -1) {
                lastScrollY = getScrollY();
                Choreographer.getInstance().postFrameCallback(scrollCheckCallback);
                return;
            }

            // scrollY is an int, so a difference below 1 means it did not move between frames. For
            // example, a scrollY of 500, then 530, then 530 reposts once and then reports the
            // stop.
            if (Math.abs(getScrollY() - lastScrollY) < 1) {
                lastScrollY = -1;
                notifyScrollStopped();
                return;
            }

            lastScrollY = getScrollY();
            Choreographer.getInstance().postFrameCallback(scrollCheckCallback);
        }
    };

    private void notifyScrollStopped() {

        // Only a MainActivity context whose side menu's scrollView is this same instance receives
        // onScrollSettled.
        if (! (getContext() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getContext();

        if (mainActivity.sideMenu.scrollView != self) {
            return;
        }

        mainActivity.onScrollSettled();
    }

    public void checkImpressions() {

        // Without a listener nothing is collected, and visibleRows keeps whatever it held before.
        if (impressionsListener == null) {
            return;
        }

        ArrayList<TableRow> rows = collectTableRows(this);

        currentRows.clear();

        for (int i = 0; i < rows.size(); i++) {
            TableRow row = rows.get(i);

            // getGlobalVisibleRect returns true when any part of the row is on screen.
            boolean isVisible = row.getGlobalVisibleRect(visibleRect);

            if (! isVisible)
                continue;

            Object itemObj = row.getTag(IdRes.listItemTag);

            if (itemObj == null || (!(itemObj instanceof ListItem)))
                continue;

            ListItem item = (ListItem) itemObj;

            if (item.isBranded) {
                currentRows.add(row);
            }
        }

        // Example: if rows A and B were visible before and B and C are visible now, only C is
        // reported, and visibleRows becomes B and C.
        for (int i = 0; i < currentRows.size(); i++) {
            TableRow row = currentRows.get(i);

            if (! visibleRows.contains(row)) {
                impressionsListener.onRowImpression(row);
            }
        }

        visibleRows.clear();
        visibleRows.addAll(currentRows);
    }

    /**
     * Depth-first search that collects TableRows in child order. It does not look inside a
     * TableRow for nested rows.
     */
    private ArrayList<TableRow> collectTableRows(ViewGroup root) {

        ArrayList<TableRow> tableRows = new ArrayList<>();

        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);

            if (child instanceof TableRow) {
                tableRows.add((TableRow) child);
            } else if (child instanceof ViewGroup) {
                tableRows.addAll(collectTableRows((ViewGroup) child));
            }
        }

        return tableRows;
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        scrollListener = listener;
    }

    public void setTableRowImpressionsListener(TableRowImpressionsListener listener) {
        impressionsListener = listener;
    }

    public interface TableRowImpressionsListener {
        void onRowImpression(TableRow item);
    }

    /**
     * The same object as this. notifyScrollStopped compares it by reference with the side menu's
     * scroll view.
     */
    private ScreenScrollView self = this;
}
