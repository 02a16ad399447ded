package app.screen;

import android.animation.ValueAnimator;

/**
 * Called each frame to update the modal container position.
 * 
 */
class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final SlideInLayoutListener layoutListener;
	
	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
		// Translation runs from the container height down to 0, sliding the modal up from below.
		layoutListener.controller.modalContainer.setTranslationY((Float) animator.getAnimatedValue());
		// fade in the backdrop
		layoutListener.controller.modalBackdrop.setAlpha(animator.getAnimatedFraction());
	}
	
	SlideUpdateListener(SlideInLayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}
}
