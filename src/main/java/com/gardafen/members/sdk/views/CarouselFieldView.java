/*
 * Base view for a form field that shows a set of pages in a CarouselPager, with a PageDotsView
 * below it in a vertical layout. Subclasses supply the pages through createPages, which is handed
 * to the pager as a callback, and they must call setUpCarousel to build the pager and the dots.
 * The dots send accessibility scroll requests back to the pager, and the pager is given the dots
 * so it can update them. The field holds no value: getFieldValue returns null, and reset and
 * setFieldValue do nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FormField;

import app.attachment.ColorUtils;
import app.attachment.FieldLabels;
import app.attachment.FormFieldView;

import res.DimenRes;

import java.util.ArrayList;

public abstract class CarouselFieldView extends LinearLayout implements FormFieldView {
    protected Activity activity;
    private PageDotsView pageIndicator;
    protected CarouselPager pager;
    private FormField field;

    public CarouselFieldView(Activity activity, FormField field) {
        super(activity);
        this.activity = activity;
        this.field = field;
        // Links the field model back to this view so that code holding the field can reach it.
        field.view = this;
        setOrientation(LinearLayout.VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding units are scaled by display density, so a padding.top of 8 at density 2 gives a
        // 16 px top margin. field.topMargin is then added without scaling.
        p.setMargins(Math.round(field.padding.left * density), Math.round(field.padding.top * density) + field.topMargin, Math.round(field.padding.right * density), Math.round(field.padding.bottom * density));
        setLayoutParams(p);
    }

    /**
     * Detaches the pager and the dots from this layout. The fields keep their references, so the
     * listener setters still reach the same pager.
     */
    public void removeCarousel() {
        removeView(pager);
        removeView(pageIndicator);
    }

    void setUpCarousel(int numPages) {
        // With zero pages nothing is built and pager stays null. populatePages checks for this
        // case, but the listener setters below need a built pager.
        if (numPages == 0) return;

        boolean autoScroll = field.params.contains("TDFieldOptionAutoScroll");

        // The same auto-scroll flag is passed for both boolean arguments, and createPages is
        // passed as a method reference for the pager to call.
        pager = new CarouselPager(activity, autoScroll, autoScroll, this::createPages);
        addView(pager);

        pageIndicator = new PageDotsView(activity);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = activity.getResources().getDimensionPixelSize(DimenRes.paging_top_margin);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        pageIndicator.setLayoutParams(p);
        pageIndicator.setAccessibilityEventListener(this::onPageAccessibilityEvent);
        pageIndicator.setLabel(FieldLabels.getLabel(field));
        pageIndicator.setPagesCount(numPages);
        addView(pageIndicator);
        // The dots are added after the pager, so they sit beneath it in this vertical layout.
        pager.setPageIndicator(pageIndicator);

        // A single page shows no dots. GONE also removes their top margin from the layout.
        if (numPages < 2) {
            pageIndicator.setVisibility(View.GONE);
        }

        // The dots keep their own default colour when field.color is empty or is "white" in any
        // letter case.
        if (!field.color.isEmpty() && !field.color.equalsIgnoreCase("white")) {
            int color = ColorUtils.parseColor(activity, field.color);
            pageIndicator.setDotColor(color);
        }
    }

    private void onPageAccessibilityEvent(int dir) {
        pager.handleAccessibilityScroll(dir);
    }

    abstract ArrayList<View> createPages();

    /** Puts the pager's pages on show again and updates it (and its dots) once. */
    public void populatePages() {
        if (pager == null) return;
        for (View page : pager.getPageViews()) {
            pager.addPageView(page);
        }
        pager.notifyPagesChanged();
    }

    @Override
    public void refresh() {
        populatePages();
    }

    @Override
    public void reset() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    /**
     * These setters need setUpCarousel to have run with at least one page, because pager is null
     * until then.
     */
    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        pager.setOnPositionChangedListener(listener);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        pager.setOnScrollListener(listener);
    }

    public void setPageSwitchedListener(CarouselPager.PageSwitchedListener listener) {
        pager.setPageSwitchedListener(listener);
    }

    public class PageLabel {
        CharSequence text;
        CharSequence subtext;
        int position;

        PageLabel(CharSequence text, CharSequence subtext, int position) {
            // A null text or subtext becomes an empty string, so neither field is ever null.
            this.text = text == null ? "" : text;
            this.subtext = subtext == null ? "" : subtext;
            this.position = position;
        }
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(float p);

        void onPositionSettled();
    }

    public interface OnScrollListener {
        void onScroll();
    }
}
