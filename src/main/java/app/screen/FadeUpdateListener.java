package app.screen;

import android.animation.ValueAnimator;

/**
 * Callback for the push animation. Each update stores the progress value
 * on the controller, applies it and blends the previous and the entering
 * screen.
 */
class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final FadeInRunnable runnable;
	
	@Override
	public void onAnimationUpdate(ValueAnimator updatedAnimation) {
		// The animator runs from 0 to 100, so the stored progress is a percentage, not a 0 to 1
		// fraction.
		runnable.layoutListener.controller.transitionProgress = (Float) updatedAnimation.getAnimatedValue();
		runnable.layoutListener.controller.applyPushProgress();
		runnable.layoutListener.controller.blendBackgrounds(runnable.previous, 
				runnable.layoutListener.screen);
	}

	FadeUpdateListener(FadeInRunnable runnable) {
		this.runnable = runnable;
	}
}
