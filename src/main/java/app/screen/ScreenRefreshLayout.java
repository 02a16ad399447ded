/*
 * Turns a downward drag that starts at the top of the screen's scroll view into a refresh request,
 * and passes scroll locking, touch cancelling and smooth scrolling on to that view.
 * onInterceptTouchEvent records where a pull starts and claims the gesture after a quarter of the
 * trigger distance; onTouchEvent then fires the listener on release if the full distance was
 * covered. The refreshing flag blocks new pulls until setRefreshing(false) or reset is called.
 */
package app.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.views.ScreenScrollView;

/**
 * The pull-to-refresh frame around a screen's scroll view: a downward pull at the top of the
 * scroll view, past the trigger distance, starts a refresh when refreshing is enabled. It is also
 * the screen's scroll container, so NavigationController locks scrolling through it during
 * transitions.
 */
public class ScreenRefreshLayout extends FrameLayout {

  /** Called when a pull starts a refresh. */
  public interface OnRefreshListener {
    void onRefresh();
  }

  private ScreenScrollView scrollView;
  private OnRefreshListener refreshListener;
  private boolean refreshEnabled;
  private boolean refreshing;
  /**
   * Y of an ACTION_DOWN that may become a pull; -1 means no pull is tracked, and both touch
   * handlers test this value against 0.
   */
  private float pullStartY = -1f;
  private final float triggerDistance;

  public ScreenRefreshLayout(Context context) {
    this(context, null);
  }

  public ScreenRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Converts 80 density-independent pixels to pixels, e.g. 200 px at density 2.5; a move of a
    // quarter of that, 50 px, is enough to claim the gesture.
    triggerDistance = 80 * context.getResources().getDisplayMetrics().density;
  }

  public void setScrollView(ScreenScrollView scrollView) {
    this.scrollView = scrollView;
  }

  public void setOnRefreshListener(OnRefreshListener listener) {
    this.refreshListener = listener;
  }

  public void setRefreshEnabled(boolean enabled) {
    this.refreshEnabled = enabled;
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  public void setRefreshing(boolean refreshing) {
    this.refreshing = refreshing;
  }

  /** Ends any refresh and forgets a pull in progress. */
  public void reset() {
    refreshing = false;
    pullStartY = -1f;
  }

  public ViewGroup.MarginLayoutParams getMarginLayoutParams() {
    return (ViewGroup.MarginLayoutParams) getLayoutParams();
  }

  public void setMarginLayoutParams(ViewGroup.MarginLayoutParams params) {
    setLayoutParams(params);
  }

  /** Stops the scroll view from scrolling, e.g. while a transition runs. */
  public void lockScroll() {
    if (scrollView != null)
      scrollView.disableTouch();
  }

  public void unlockScroll() {
    if (scrollView != null)
      scrollView.enableTouch();
  }

  /** Abandons a touch in progress: a pull in progress starts no refresh. */
  public void cancelTouch() {
    pullStartY = -1f;
    if (scrollView != null) {
      // The synthetic cancel makes the scroll view drop its own gesture state, and the pooled
      // event is recycled right after dispatch.
      MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
      scrollView.dispatchTouchEvent(cancel);
      cancel.recycle();
    }
  }

  public void smoothScrollTo(int x, int y) {
    if (scrollView != null)
      scrollView.smoothScrollTo(x, y);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!refreshEnabled || refreshing)
      return false;

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A touch that starts below the top is never tracked, so scrolling back up to the top
        // within the same gesture does not start a pull.
        pullStartY = atTop() ? ev.getY() : -1f;
        break;
      case MotionEvent.ACTION_MOVE:
        // A downward pull from the very top of the content is ours.
        if (pullStartY >= 0 && atTop() && ev.getY() - pullStartY > triggerDistance / 4)
          return true;
        break;
      default:
        break;
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Without a tracked pull the event stays unconsumed; with one, every event is consumed until
    // an up or cancel clears the start.
    if (!refreshEnabled || pullStartY < 0)
      return false;

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_UP:
        // The distance is measured from the down position, e.g. down at 100 and release at 320
        // with a 200 px trigger gives 220, which starts a refresh. refreshing is set before the
        // listener runs, so a listener that synchronously calls setRefreshing(false) keeps that
        // value.
        if (ev.getY() - pullStartY >= triggerDistance && !refreshing) {
          refreshing = true;
          if (refreshListener != null)
            refreshListener.onRefresh();
        }
        pullStartY = -1f;
        break;
      case MotionEvent.ACTION_CANCEL:
        pullStartY = -1f;
        break;
      default:
        break;
    }
    return true;
  }

  private boolean atTop() {
    return scrollView == null || scrollView.getScrollY() == 0;
  }
}
