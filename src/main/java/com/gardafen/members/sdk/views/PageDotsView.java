/*
 * Draws a row of round page-indicator dots, one per page, each coloured by blending an active and
 * an inactive colour with a per-page fraction. setPagesCount rebuilds the dot views and resets the
 * fractions so the first page is fully active; setPageFractions and setDotColor only repaint the
 * existing dots. Each dot gets an accessibility delegate and reports a click accessibility event,
 * with its index, to the registered listener. The measured size is computed from dot size, padding
 * and spacing, not taken from the children.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.accessibility.DotAccessibilityDelegate;
import app.attachment.ColorUtils;

import res.ColorRes;
import res.DimenRes;

import java.util.ArrayList;
import java.util.List;

public final class PageDotsView extends LinearLayout {
	private int dotSize;
	private int dotSpacing;
	private int dotPadding;
	private int inactiveColor;
	private final int activeColor;
	private int pagesCount;
	private int currentPage;
	private final List<AppCompatImageView> dots;
	private AccessibilityEventListener accessibilityListener;
	private String label;

	public PageDotsView(Context context) {
		super(context);

		this.pagesCount = 1;
		this.currentPage = 0;
		this.activeColor = ContextCompat.getColor(getContext(), ColorRes.page_dot_active);
		this.dots = new ArrayList<>();

		readDimensions(context);
	}

	/**
	 * One blend weight per page. updateDotColors reads pageFractions[i] for every dot, so an array
	 * passed to setPageFractions must be at least pagesCount long.
	 */
	float[] pageFractions;

	/**
	 * Returns a new oval drawable on each call, dotSize square, so the wrap-content ImageView
	 * takes that size.
	 */
	private GradientDrawable createDotDrawable(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(color);
		shape.setSize(dotSize, dotSize);
		return shape;
	}

	/**
	 * index is captured so each dot reports its own page position to accessibilityListener when a
	 * TYPE_VIEW_CLICKED accessibility event is populated.
	 */
	private AppCompatImageView createDot(int index) {
		AppCompatImageView dot = new AppCompatImageView(getContext()) {
			@Override
			public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
				super.onPopulateAccessibilityEvent(event);
				if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && accessibilityListener != null)
					accessibilityListener.onPageEvent(index);
			}
		};

		final LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// Spacing is set only on the end side, which is why onMeasure counts pagesCount - 1 gaps.
		layoutParams.setMarginEnd(dotSpacing);
		dot.setLayoutParams(layoutParams);
		dot.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);
		dot.setClickable(true);

		return dot;
	}

	private void readDimensions(Context context) {
		this.dotSize = context.getResources().getDimensionPixelSize(DimenRes.page_dot_size);
		this.inactiveColor = ContextCompat.getColor(context, ColorRes.page_dot_inactive);
		this.dotSpacing = context.getResources().getDimensionPixelSize(DimenRes.page_dot_spacing);
		this.dotPadding = context.getResources().getDimensionPixelSize(DimenRes.page_dot_padding);
	}

	/**
	 * Dots are rebuilt from scratch using the label held at that moment. setLabel must therefore
	 * come before setPagesCount, because a later label does not reach dots that already exist.
	 */
	private void rebuildDots() {
		removeAllViews();
		dots.clear();
		for (int i = 0; i < pagesCount; i++) {
			final AppCompatImageView dot = createDot(i);
			ViewCompat.setAccessibilityDelegate(dot, new DotAccessibilityDelegate(dot, this, i, label));
			dots.add(dot);
			addView(dot);
		}
	}

	private void updateDotColors() {
		for (int i = 0; i < pagesCount; i++) {
			// A fraction of 1 marks the current page, as setPagesCount sets for page 0; the other
			// values give a mix of the two colours.
			final GradientDrawable shape = createDotDrawable(ColorUtils.blend(activeColor, inactiveColor, pageFractions[i]));
			dots.get(i).setImageDrawable(shape);
		}
	}

	public void setPageFractions(float[] pageFractions) {
		this.pageFractions = pageFractions;
		updateDotColors();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int horizPadding = 2 * dotPadding;
		final int vertPadding = horizPadding;
		// super.onMeasure measures the children first, then the size is overridden. With 3 pages,
		// dotSize 8, dotPadding 4 and dotSpacing 6, the width is (8+8)*3 + 2*6 = 60 and the height
		// is 8+8 = 16.
		setMeasuredDimension((dotSize + horizPadding) * pagesCount + (pagesCount - 1) * dotSpacing,
				dotSize + vertPadding);
	}

	/**
	 * Only the inactive colour changes; the active colour is fixed from resources at construction.
	 */
	public void setDotColor(int inactiveColor) {
		this.inactiveColor = inactiveColor;
		updateDotColors();
	}

	/**
	 * Every fraction is reset to 0 except the first page, which is set to 1. With pagesCount 0 the
	 * array is empty and no dots are built. currentPage is left unchanged.
	 */
	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
		pageFractions = new float[pagesCount];

		if (pagesCount > 0)
			pageFractions[0] = 1f;  // first page is current

		rebuildDots();
		updateDotColors();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getPagesCount() {
		return pagesCount;
	}

	public void setAccessibilityEventListener(AccessibilityEventListener listener) {
		this.accessibilityListener = listener;
	}

	/**
	 * Only stores the index. Dot colours follow setPageFractions, not this value.
	 */
	public void setCurrentPage(int index) {
		this.currentPage = index;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Receives the page index of the dot that raised a click accessibility event.
	 */
	interface AccessibilityEventListener {
		void onPageEvent(int position);
	}
}
