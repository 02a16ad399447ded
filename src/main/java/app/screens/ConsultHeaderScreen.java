/*
 * Builds a scrolling page from child screens, one of which is a top card whose consult button and
 * background drive a collapsing header. populateChildScreens creates a controller for each child
 * and remembers the top card. A layout listener then builds an overlay over that card and a sticky
 * strip on this screen, measures the header and sets two scroll thresholds. On each scroll,
 * onScrollUpdate uses those thresholds to move a floating copy of the consult button from the card
 * into the sticky strip, fading its background and blending its colors. The snapshot bitmap is
 * cached on the activity and rebuilt on reset.
 */
package app.screens;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.BlurTextureView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.NoLayerFrameLayout;
import com.gardafen.members.sdk.views.TiledBackgroundView;

import app.attachment.ColorUtils;
import app.event.AppEvent;
import app.event.EventSource;

import res.AppStrings;
import res.ColorRes;
import res.DimenRes;
import res.IdRes;
import res.LayoutRes;

import java.util.HashMap;

import app.screen.BaseScreen;

public final class ConsultHeaderScreen extends BaseScreen {

	/**
	 * Scroll offset where the floating button's transition ends and it gets pinned in
	 * stickyLayout; fadeStartY below is where the transition begins, and the layout listener sets
	 * both.
	 */
	private float fadeEndY;
	private float fadeStartY;
	private float headerHeight;
	private BaseScreen topCardScreen;
	/**
	 * Last blur step computed in the transition zone, one more than the level actually sent to
	 * blurView.
	 */
	private int blurLevel;
	/**
	 * The card's own consult button; floatingConsultButton is a second view built from the same
	 * field that takes its place while scrolling.
	 */
	private CtaFieldView consultButton;
	/**
	 * Read from the card's button so the floating copy can fade out from this background color and
	 * blend from headerTextColor to white.
	 */
	private int consultBgColor;
	private int headerTextColor;
	private CtaFieldView floatingConsultButton;
	/**
	 * Added on top of the top card and shifted by the scroll offset so it stays fixed on screen,
	 * holding the snapshot, the blur view and the floating button.
	 */
	private NoLayerFrameLayout overlayContainer;
	/**
	 * Added to this screen's root; holds the companion image and, past fadeEndY, the floating
	 * button.
	 */
	public FrameLayout stickyLayout;

	private ImageView companionImage;
	private BlurTextureView blurView;
	private TiledBackgroundView snapshotView;

	/**
	 * Only when GardafenSdk.isInForeground is false, leaves a runnable on the activity that
	 * focuses the title; the focus event is sent a second time if the first did not focus the
	 * view.
	 */
	private void setupAccessibilityFocus(){
		if(!GardafenSdk.isInForeground) {
			activity.pendingFocusAction = new Runnable() {
				@Override
				public void run() {
					navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					if (!navigator.titleView.isFocused()) {
						navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				}
			};
		}
	}

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource,Object> source) {
        super.onAppEvent(event, source);

        // Restores the bar style for the current scroll position, using the same fadeStartY
        // threshold as onScrollUpdate.
        if (scrollView.getScrollY() <= fadeStartY) {
            navigator.showTransparentBar(false);
        } else {
            navigator.showSolidBar(false);
        }

        // Re-arms pull-to-refresh after each app event, resetting it and pointing it at
        // onPullToRefresh.
        if(refreshLayout!=null) {
            refreshLayout.setRefreshEnabled(true);
            refreshLayout.reset();
            refreshLayout.setOnRefreshListener(this::onPullToRefresh);
        }

        // Focuses the title only when this screen is on top, no transition is running, the
        // activity isn't blocked and GardafenSdk.isRegistered is false.
        if(!activity.isBlocked()&&!GardafenSdk.isRegistered&& navigator.getTopScreen()==this&& !navigator.isTransitioning()){
			navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			if (!navigator.titleView.isFocused()) {
				navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
        }
    }

    /**
     * The divider goes into the section's inner container found by IdRes.containerId, not into the
     * section frame itself.
     */
    private void addDivider(FrameLayout sectionContainer) {
		View div = new View(activity);
		div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dimenPx(DimenRes.dividerHeight)));
		div.setBackgroundColor(activity.getResources().getColor(ColorRes.dividerColor));
		ViewGroup fl = sectionContainer.findViewById(IdRes.containerId);
		fl.addView(div);
	}

    @Override
    public void onApiResponse(ApiResponse response) {
        // Stops the refresh spinner before the base handling; onApiError does the same on failure.
        refreshLayout.setRefreshing(false);
        super.onApiResponse(response);
    }

	@Override
	public void onApiError(ApiError error) {
		refreshLayout.setRefreshing(false);
		super.onApiError(error);
	}

    public void populateChildScreens() {
		// Views and controllers are cleared first so repeated calls don't stack sections.
		contentLayout.removeAllViews();
		childControllers.clear();
		for (int i = 0; i < screenModel.childScreens.size(); i++) {
			Screen childScreen = screenModel.childScreens.get(i);
			FrameLayout sectionContainer = (FrameLayout) activity.getLayoutInflater().inflate(LayoutRes.screenLayout, contentLayout, false);
			if(GardafenSdk.isInForeground) {
				sectionContainer.setContentDescription(activity.getString(AppStrings.screenDescription));
			}
			contentLayout.addView(sectionContainer);
			// Every section but the first gets a divider, so n children produce n - 1 dividers.
			if (i != 0) {
				addDivider(sectionContainer);
			}

			BaseScreen section = activity.screenFactory.create(childScreen.osController);
			childControllers.add(section);
			section.attach(navigator, sectionContainer);
			// Shared state and callback are handed over before bindScreen so the child already has
			// them while binding.
			section.sharedState = sharedState;
			section.sharedCallback = sharedCallback;
			section.bindScreen(childScreen);

			sectionContainer.setBackgroundColor(section.backgroundColor);

			// A section whose params contain "TDScreenOptionIsTopCard" becomes the header; if
			// several do, the last one wins.
			if (section.screenModel.params.contains("TDScreenOptionIsTopCard")) {

				topCardScreen = section;
				// blurView is created in the layout listener, so until that has run it is null and
				// this step is skipped.
				if (blurView != null && section.backgroundImageView != null) {
					blurView.setSource(section.backgroundImageView);
				}
				for (FormField ff : topCardScreen.screenModel.fields) {
					if (ff.name.equals("requestConsultButton")) {
						if (ff.view != null && ff.view instanceof CtaFieldView) {
							consultButton = (CtaFieldView) ff.view;
						}
					}
				}
			}

			// The first section's top padding depends on its title: with a defaultFontSize of 2, a
			// titled section gets 180 px and an untitled one gets -50 px, pulling its content up.
			if (i == 0) {
				int multiplier = -25;
				if (!section.screenModel.title.isEmpty()) {
					multiplier = 90;
				}
				int paddingTop = Math.round(multiplier * GardafenSdk.defaultFontSize);
				section.contentLayout.setPadding(0, paddingTop, 0, section.contentLayout.getPaddingBottom());
			}
		}
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        // With no footer fields the footer padding is cleared and content padding reapplied, which
        // applyContentPadding here sets to zero.
        if (screenModel.footerFields.size() == 0) {
            footerLayout.setPadding(0, 0, 0, 0);
            applyContentPadding();
        }

        populateChildScreens();
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // This listener keeps firing on each layout until the top card has a nonzero height; only
        // then does it finish its setup and remove itself.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                overlayContainer = new NoLayerFrameLayout(activity);
                overlayContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                stickyLayout = new FrameLayout(activity);
                stickyLayout.setVisibility(View.INVISIBLE);

                companionImage = new ImageView(activity);
                companionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                companionImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(DimenRes.stickyHeight)));

                // The image is moved up by stickyHeight minus overlapHeight, so only its bottom
                // overlapHeight pixels stay below the strip's top edge: 200 and 40 leave 40 px.
                int translateY = activity.getResources().getDimensionPixelSize(DimenRes.stickyHeight) - activity.getResources().getDimensionPixelSize(DimenRes.overlapHeight);
                companionImage.setTranslationY(-translateY);
                stickyLayout.addView(companionImage);

                if(topCardScreen!=null&&topCardScreen.rootView!=null)
                    ((ViewGroup)topCardScreen.rootView).addView(overlayContainer);
                if( rootView!=null)
		                ((ViewGroup) rootView).addView(stickyLayout);
                overlayContainer.removeAllViews();
                overlayContainer.setAlpha(0f);

                snapshotView = new TiledBackgroundView(activity);
                overlayContainer.addView(snapshotView);

                // Without a top card the overlay holds only the snapshot and the thresholds are
                // not updated.
                if (topCardScreen == null)
	                return;

                if (topCardScreen.backgroundImageView != null) {
                    blurView = new BlurTextureView(activity);
                    blurView.setSource(topCardScreen.backgroundImageView);
                    blurView.setCompanionImageView(companionImage);
                    overlayContainer.addView(blurView);
                }

                // A zero height means the card isn't measured yet; the listener stays registered
                // and retries on the next layout.
                if (topCardScreen.rootView.getHeight() != 0) {
                    headerHeight = topCardScreen.rootView.getHeight();

                    for (FormField ff : topCardScreen.screenModel.fields) {
                        if (ff.name.equals("requestConsultButton")) {
                            if (ff.view != null && ff.view instanceof CtaFieldView) {
                                consultButton = (CtaFieldView) ff.view;
                                consultBgColor = consultButton.getBgColor();
                                headerTextColor = ColorUtils.parseColor(activity, ff.textColor);

                                // The floating copy starts invisible, with the card's horizontal
                                // margins and a height of ctaHeight.
                                floatingConsultButton = new CtaFieldView(activity, ff);
                                overlayContainer.addView(floatingConsultButton);

                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, consultButton.getHeight());
                                lp.leftMargin = activity.dimenPx(DimenRes.horizontalMargin);
                                lp.rightMargin = activity.dimenPx(DimenRes.horizontalMargin);
                                lp.topMargin = 0;
                                lp.height = activity.dimenPx(DimenRes.ctaHeight);
                                floatingConsultButton.setLayoutParams(lp);

                                if(floatingConsultButton.getLabel()!=null) {
		                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		                    llp.leftMargin = activity.dimenPx(DimenRes.labelMarginStart);
		                    llp.addRule(RelativeLayout.CENTER_VERTICAL);
		                    floatingConsultButton.getLabel().setLayoutParams(llp);
	                 }

                                floatingConsultButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // With a background image a new snapshot is captured; otherwise the bitmap
                    // already cached on the activity is reused.
                    if (topCardScreen.backgroundImageView != null) {
	                    captureBackground();
                    } else {
                        snapshotView.setBitmap( activity.cachedBackground);
                    }

                    scrollView.removeOnLayoutChangeListener(this);
                }

                // Header 600, overlap 40 and divider 2 give fadeEndY 558. A 100 px button with its
                // bottom at 500 gives fadeStartY 558 - 100 - 100 = 358, so the transition covers
                // scroll offsets 358 to 558.
                fadeEndY = headerHeight - activity.dimenPx(DimenRes.overlapHeight) - activity.dimenPx(DimenRes.dividerHeight);

                if (consultButton != null) {
	                fadeStartY = fadeEndY - consultButton.getHeight() - (headerHeight - consultButton.getBottom());
                }
            }
        });

        navigator.setTitleBar(screen.title, screen.barColor);
        navigator.setActionButton(0, null);
        navigator.actionButton.setVisibility(View.INVISIBLE);

        scrollView.setOnScrollChangeListener(new ScrollChangeListener() {
            @Override
            public void onAction() {
               onScrollUpdate();
            }
        });


        // A reset request ignores its value and clears the cached background and scroll position.
        activity.setOnResetListener(value -> onResetRequested(value));
        setupAccessibilityFocus();
    }

    private void onResetRequested(int value) {
        resetScrollState();
    }

    /**
     * Copies the drawing cache into a separate bitmap so the snapshot survives turning the cache
     * off, and records the card's backgroundVersion with it; if no cache is built, nothing
     * changes.
     */
    private void captureBackground() {
        if(topCardScreen==null || topCardScreen.backgroundImageView==null)
            return;

        topCardScreen.backgroundImageView.setDrawingCacheEnabled(true);
        topCardScreen.backgroundImageView.buildDrawingCache();
        Bitmap drawingCache = topCardScreen.backgroundImageView.getDrawingCache();
        if (drawingCache != null) {
            activity.cachedBackground = drawingCache.copy(drawingCache.getConfig(), false);
            snapshotView.setBitmap(activity.cachedBackground);
            topCardScreen.backgroundImageView.setDrawingCacheEnabled(false);
            activity.cachedBackgroundVersion = topCardScreen.backgroundVersion;
        }
    }

    /**
     * Marks the cache invalid with version -1, recycles the old bitmap before dropping it,
     * captures a new one and scrolls to the top; zeroing the card's backgroundVersion first makes
     * the new capture record 0.
     */
    private void resetScrollState() {
        if (topCardScreen != null) {
            topCardScreen.backgroundVersion = 0;
        }
        activity.cachedBackgroundVersion = -1;
        if (activity.cachedBackground != null && !activity.cachedBackground.isRecycled()) {
            activity.cachedBackground.recycle();
        }
        activity.cachedBackground = null;
        captureBackground();
        scrollView.scrollTo(0, 0);
    }

	@Override
	public void onLeave() {
		// Leaving puts the navigator back to a solid bar, undoing the transparent bar shown near
		// the top.
		navigator.showSolidBar(true);
	}

	@Override
	public void onScreenResumed() {
		super.onScreenResumed();
		setupAccessibilityFocus();
	}

	@Override
	public void onScreenReset() {
		super.onScreenReset();
		resetScrollState();
	}

	/**
	 * Relies on the layout listener having created overlayContainer, stickyLayout and
	 * snapshotView. There are three zones: inside [fadeStartY, fadeEndY] the floating button
	 * animates, below fadeStartY the card's own button shows, and past fadeEndY the floating copy
	 * is pinned in stickyLayout.
	 */
	private void onScrollUpdate() {
		overlayContainer.setAlpha(1f);
		overlayContainer.setVisibility(View.VISIBLE);
		overlayContainer.setTranslationX(0f);
		// Translating by the scroll offset cancels the scroll, keeping the overlay fixed in the
		// viewport.
		overlayContainer.setTranslationY(scrollView.getScrollY());

		// Without a consult button nothing beyond the overlay is updated.
		if (floatingConsultButton == null) {
			return;
        }
		if (scrollView.getScrollY() >= fadeStartY && scrollView.getScrollY() <= fadeEndY) {
			stickyLayout.setVisibility(View.INVISIBLE);
			if (topCardScreen != null && topCardScreen.rootView != null) {
				topCardScreen.rootView.setVisibility(View.VISIBLE);
			}
			if (floatingConsultButton.getParent() == stickyLayout) {
				stickyLayout.removeView(floatingConsultButton);
				overlayContainer.addView(floatingConsultButton);
			}
			navigator.showSolidBar(false);
			consultButton.setVisibility(View.INVISIBLE);
			floatingConsultButton.setVisibility(View.VISIBLE);
			// Progress runs from 0 at fadeStartY to 1 at fadeEndY: with thresholds 358 and 558, a
			// scroll of 458 gives 0.5.
			float progress = ((float) scrollView.getScrollY() - fadeStartY) / (fadeEndY - fadeStartY);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatingConsultButton.getLayoutParams();
			int offset = Math.round(activity.dimenPx(DimenRes.slideOffset) * progress);
			// At scroll 458, fadeStartY 358, a 100 px button and a 40 px slideOffset (offset 20),
			// topMargin is -458 + 358 + 100 + 20 = 20.
			lp.topMargin = -scrollView.getScrollY() + (int) fadeStartY + consultButton.getHeight() + offset;
			// Side margins shrink linearly from horizontalMargin to zero as progress nears 1,
			// widening the button to full width.
			lp.leftMargin = lp.rightMargin = activity.dimenPx(DimenRes.horizontalMargin) - Math.round(activity.getResources().getDimension(DimenRes.horizontalMargin) * progress);
			floatingConsultButton.setLayoutParams(lp);

			// Label and icon slide down by up to 5 × defaultFontSize as the background alpha fades
			// to zero and the text blends toward white.
			float pinTranslation = 5f * GardafenSdk.defaultFontSize * progress;
			int bgColor = Color.argb(Math.round(Color.alpha(consultBgColor) * (1f - progress)), Color.red(consultBgColor), Color.green(consultBgColor), Color.blue(consultBgColor));
			floatingConsultButton.setBackgroundColor(bgColor);
			floatingConsultButton.getLabel().setTranslationY(pinTranslation);
			floatingConsultButton.getIcon().setTranslationY(pinTranslation);

			int textColor = ColorUtils.blend(headerTextColor, Color.WHITE, progress);
			floatingConsultButton.getLabel().setTextColor(textColor);
			floatingConsultButton.getIcon().setColorFilter(textColor);
			// blurY is how much of the top card is still below the viewport top; under
			// stickyHeight the blur view starts sliding in.
			int blurY = topCardScreen.rootView.getHeight() - scrollView.getScrollY();

			if (blurY < activity.dimenPx(DimenRes.stickyHeight)) {
				float trans = blurY - activity.dimenPx(DimenRes.stickyHeight);
				// The step rises by one per 3 × defaultFontSize pixels and is at least 1:
				// stickyHeight 200, blurY 140 and defaultFontSize 10 give trans -60 and b 2, so
				// blur level 1 is requested.
				int b = (int) Math.floor(-trans / GardafenSdk.defaultFontSize / 3f);
				if (b < 1) {
					b = 1;
                }

				// The blur level is only set when it changes, avoiding repeated work each
				// scroll step.
				if (blurView != null) {
					if (blurLevel != b) {
						blurLevel = b;
						blurView.setBlurLevel(b - 1);
					}
					blurView.setVisibility(View.VISIBLE);
					snapshotView.setVisibility(View.GONE);
					blurView.setTranslationY(trans);
				}
			} else {
				if (blurView != null) {
					blurView.setVisibility(View.INVISIBLE);
				}
				snapshotView.setVisibility(View.VISIBLE);
			}
		} else if (scrollView.getScrollY() <= fadeStartY) {
			stickyLayout.setVisibility(View.INVISIBLE);

			if (topCardScreen != null && topCardScreen.rootView != null) {
				topCardScreen.rootView.setVisibility(View.VISIBLE);
			}

			if (floatingConsultButton.getParent() == stickyLayout) {
				stickyLayout.removeView(floatingConsultButton);
				overlayContainer.addView(floatingConsultButton);
			}

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatingConsultButton.getLayoutParams();
			lp.topMargin = 0;
			lp.bottomMargin = 0;
			floatingConsultButton.setLayoutParams(lp);

			navigator.showTransparentBar(false);
			consultButton.setVisibility(View.VISIBLE);
			floatingConsultButton.setVisibility(View.INVISIBLE);
			if (blurView != null) {
				blurView.setVisibility(View.INVISIBLE);
			}
			snapshotView.setVisibility(View.VISIBLE);
		} else {
			// Past fadeEndY the card root is hidden and the floating copy is moved into
			// stickyLayout, with full blur, no background, and white text and icon.
			stickyLayout.setVisibility(View.VISIBLE);

			if (topCardScreen != null && topCardScreen.rootView != null) {
				topCardScreen.rootView.setVisibility(View.INVISIBLE);
			}
			if (floatingConsultButton.getParent() == overlayContainer) {
				overlayContainer.removeView(floatingConsultButton);
				stickyLayout.addView(floatingConsultButton);
			}
			navigator.showSolidBar(false);
			consultButton.setVisibility(View.INVISIBLE);
			floatingConsultButton.setVisibility(View.VISIBLE);
			if (blurView != null) {
				blurView.setBlurLevel(blurView.getMaxBlurLevel());
				blurView.setVisibility(View.VISIBLE);
			}
			snapshotView.setVisibility(View.GONE);

			// Same offset as the companion image, so the blur view lines up with it.
			int trans = -activity.dimenPx(DimenRes.stickyHeight) + activity.dimenPx(DimenRes.overlapHeight);
			if (blurView != null) {
				blurView.setTranslationY(trans);
			}
			floatingConsultButton.setBackgroundColor(Color.TRANSPARENT);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatingConsultButton.getLayoutParams();
			lp.topMargin = Math.round(4 * GardafenSdk.defaultFontSize);
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			floatingConsultButton.setLayoutParams(lp);
			floatingConsultButton.getLabel().setTranslationY(0f);
			floatingConsultButton.getIcon().setTranslationY(0f);
			floatingConsultButton.getLabel().setTextColor(Color.WHITE);
			floatingConsultButton.getIcon().setColorFilter(Color.WHITE);
		}

		// Runs in all three zones.
		snapshotView.setScrollOffset(scrollView.getScrollY());
	}

	/**
	 * Zero padding on all sides replaces the base padding.
	 */
	@Override
	public void applyContentPadding() {
		contentLayout.setPadding(0, 0, 0, 0);
	}
}
