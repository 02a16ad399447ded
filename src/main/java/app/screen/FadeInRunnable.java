/*
 * Runs on the main view's queue once the anchor has been laid out: it restores the anchor, has the
 * controller build the push animation between the two screens, and plays it. A linear
 * ValueAnimator drives progress from 0 to 100 over the controller's transition duration, so
 * halfway through the duration the value is 50. FadeUpdateListener applies each value and
 * FadeEndListener finishes the push.
 */
package app.screen;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Prepares both screens for the push transition and starts the animation
 * that moves from the previous screen to the entering one.
 */
class FadeInRunnable implements Runnable {
	final FadeInLayoutListener layoutListener;
	
	final BaseScreen previous;
	
	@Override
	public void run() {
		layoutListener.anchor.setAlpha(1.0F);
		
		// Entering views come from the previous screen and are stored before the controller
		// computes steps and prepares both animations.
		layoutListener.controller.enteringViews = previous.getEnteringViews();
		layoutListener.controller.computeAnimationSteps();
		layoutListener.controller.prepareExitAnimation(true);
		layoutListener.controller.prepareEnterAnimation(true);
		layoutListener.controller.rebuildAnimatedViews(previous, layoutListener.screen);
		layoutListener.screen.getScreenView().prepareTransition();
		previous.getScreenView().prepareTransition();
		previous.getScreenView().setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		if (layoutListener.screen.overlayLayout != null) {
			layoutListener.screen.overlayLayout.setVisibility(View.INVISIBLE);
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 100f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(layoutListener.controller.transitionDuration);
		animator.addUpdateListener(new FadeUpdateListener(this));
				
		previous.onWillDisappear();
		layoutListener.screen.onWillAppear();
		animator.start();
		animator.addListener(new FadeEndListener(this));
	}
	
	FadeInRunnable(FadeInLayoutListener layoutListener, BaseScreen previous) {
		this.layoutListener = layoutListener;
		this.previous = previous;
	}
}
