/*
 * Carousel pages come once from the provider at construction and fill both pageViews and
 * shownPages. The adapter serves only shownPages, and addPageView can grow that list before
 * notifyPagesChanged refreshes the adapter and the dot count. One page-change listener sends
 * scroll progress to the dots and the position listener, and sends page selection to the switch
 * listener. Auto-scroll is a self-reposting runnable on a main-looper handler: it is posted on
 * attach, removed on detach, and stopped for good by the first touch or accessibility scroll.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the views of a carousel by swiping. It is as tall as its tallest page, moves the
 * dots of its page indicator as it scrolls, and with auto-scroll turns to the next page every few
 * seconds (back to the first after the last when looping) until the user touches it.
 */
public class CarouselPager extends ViewPager {

    /** Makes the pages of the carousel. */
    public interface PageProvider {
        ArrayList<View> createPages();
    }

    /** Hears the page that became current. */
    public interface PageSwitchedListener {
        void onPageSwitched(int index);
    }

    private static final long AUTO_SCROLL_INTERVAL_MS = 5000;

    /**
     * pageViews keeps the provider's pages as made. shownPages is what the adapter counts and lays
     * out, and addPageView changes only shownPages.
     */
    private final ArrayList<View> pageViews = new ArrayList<>();
    private final ArrayList<View> shownPages = new ArrayList<>();
    private final boolean autoScroll;
    private final boolean loop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PageDotsView pageIndicator;
    private CarouselFieldView.OnPositionChangedListener positionChangedListener;
    private CarouselFieldView.OnScrollListener scrollListener;
    private PageSwitchedListener pageSwitchedListener;
    /**
     * Only stopAutoScroll sets this, and nothing clears it, so auto-scroll never resumes after a
     * touch, even after the view is detached and reattached.
     */
    private boolean autoScrollStopped;

    private final Runnable autoScrollStep = new Runnable() {
        @Override
        public void run() {
            // With fewer than two pages there is nothing to turn to. Returning without reposting
            // ends the chain of steps.
            if (autoScrollStopped || shownPages.size() < 2) return;
            int next = getCurrentItem() + 1;
            if (next >= shownPages.size()) {
                // Without looping, the chain ends on the last page and stays there.
                if (!loop) return;
                next = 0;
            }
            setCurrentItem(next, true);
            handler.postDelayed(this, AUTO_SCROLL_INTERVAL_MS);
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return shownPages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A page may still sit in another parent, for example after the adapter rebuilt it. A
            // view can have only one parent, so it is detached before being added.
            View page = shownPages.get(position);
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the ViewPager drop a page that is no longer in shownPages when
            // notifyDataSetChanged runs.
            int index = shownPages.indexOf(object);
            return index >= 0 ? index : POSITION_NONE;
        }
    };

    public CarouselPager(Activity activity, boolean autoScroll, boolean loop, PageProvider provider) {
        super(activity);
        this.autoScroll = autoScroll;
        this.loop = loop;
        setId(View.generateViewId());
        // The height is wrap-content, so onMeasure sets it to the tallest page's height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (provider != null) {
            ArrayList<View> pages = provider.createPages();
            if (pages != null) {
                pageViews.addAll(pages);
                shownPages.addAll(pages);
            }
        }
        setAdapter(adapter);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The listener gets a fractional position: page 1 scrolled a quarter of the way to
                // page 2 reports 1.25.
                updateIndicator(position, positionOffset);
                if (positionChangedListener != null) {
                    positionChangedListener.onPositionChanged(position + positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pageIndicator != null) {
                    pageIndicator.setCurrentPage(position);
                }
                if (pageSwitchedListener != null) {
                    pageSwitchedListener.onPageSwitched(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The start of a drag counts as a user scroll. Reaching idle means the position
                // has settled.
                if (state == SCROLL_STATE_DRAGGING && scrollListener != null) {
                    scrollListener.onScroll();
                }
                if (state == SCROLL_STATE_IDLE && positionChangedListener != null) {
                    positionChangedListener.onPositionSettled();
                }
            }
        });
    }

    /** The pages the provider made. */
    public List<View> getPageViews() {
        return pageViews;
    }

    /** Shows [page] as the last page (a page already shown stays where it is). */
    public void addPageView(View page) {
        // A page that was added shows only after notifyPagesChanged, because the adapter must be
        // told its count changed.
        if (!shownPages.contains(page)) {
            shownPages.add(page);
        }
    }

    public void notifyPagesChanged() {
        adapter.notifyDataSetChanged();
        if (pageIndicator != null) {
            // The dot count is kept equal to the page count here, because updateIndicator does
            // nothing while the two differ.
            pageIndicator.setPagesCount(shownPages.size());
        }
        requestLayout();
    }

    public int getCurrentIndex() {
        return getCurrentItem();
    }

    public void setCurrentIndex(int index) {
        setCurrentItem(index, false);
    }

    public void setPageIndicator(PageDotsView indicator) {
        this.pageIndicator = indicator;
        updateIndicator(getCurrentItem(), 0f);
    }

    /**
     * Splits one unit of highlight between the current page and the next. With three pages,
     * position 0 and offset 0.3, the fractions are [0.7, 0.3, 0]. On the last page the second slot
     * is skipped.
     */
    private void updateIndicator(int position, float offset) {
        if (pageIndicator == null || pageIndicator.getPagesCount() != shownPages.size() || shownPages.isEmpty()) return;
        float[] fractions = new float[shownPages.size()];
        fractions[position] = 1f - offset;
        if (position + 1 < fractions.length) {
            fractions[position + 1] = offset;
        }
        pageIndicator.setPageFractions(fractions);
    }

    /** Turns to the page an accessibility action on the page indicator names. */
    public void handleAccessibilityScroll(int page) {
        if (page >= 0 && page < shownPages.size()) {
            stopAutoScroll();
            setCurrentItem(page, true);
            // Reads out the one-based page and the total; page index 1 of 3 announces "2 / 3".
            announceForAccessibility((page + 1) + " / " + shownPages.size());
        }
    }

    public void setOnPositionChangedListener(CarouselFieldView.OnPositionChangedListener listener) {
        this.positionChangedListener = listener;
    }

    public void setOnScrollListener(CarouselFieldView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setPageSwitchedListener(PageSwitchedListener listener) {
        this.pageSwitchedListener = listener;
    }

    private void stopAutoScroll() {
        autoScrollStopped = true;
        handler.removeCallbacks(autoScrollStep);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Any touch that starts over the pager stops auto-scroll. The event still goes on to
            // ViewPager's usual intercept logic.
            stopAutoScroll();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll && !autoScrollStopped) {
            // Clearing first keeps a second attach from queuing two chains. The first step waits a
            // full interval.
            handler.removeCallbacks(autoScrollStep);
            handler.postDelayed(autoScrollStep, AUTO_SCROLL_INTERVAL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the step on detach stops the handler from turning a pager that is off screen.
        handler.removeCallbacks(autoScrollStep);
        super.onDetachedFromWindow();
    }

    /** As tall as the tallest page when the height is not fixed. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every page is measured at the pager's exact width with unlimited height, and the pager's
        // height is fixed to the tallest result. Pages 200 px and 340 px tall give 340 px. With no
        // pages the height is 0.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int tallest = 0;
            for (View page : shownPages) {
                page.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                tallest = Math.max(tallest, page.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
