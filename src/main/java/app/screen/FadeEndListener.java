package app.screen;

import android.animation.Animator;

/**
 * Called when the push animation completes. Finishes the push on the
 * controller and notifies the optional listener.
 */
class FadeEndListener implements Animator.AnimatorListener {
	final FadeInRunnable runnable;
	
	@Override
	public void onAnimationCancel(Animator animator) {
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		// Runs only on a normal end; cancelling the animator leaves the push unfinished because
		// onAnimationCancel does nothing.
		runnable.layoutListener.controller.finishPush(runnable.previous, 
				runnable.layoutListener.endAction, true, 
				runnable.layoutListener.focusableViews);
		// The completion listener is optional and is called after the push has been finished.
		if (runnable.layoutListener.listener != null) {
			runnable.layoutListener.listener.onComplete();
		}
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	@Override
	public void onAnimationStart(Animator animator) {
	}

	FadeEndListener(FadeInRunnable runnable) {
		this.runnable = runnable;
	}
}
