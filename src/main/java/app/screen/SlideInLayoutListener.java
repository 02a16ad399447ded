/*
 * Starts the modal slide on the container's first layout, when its height is known, and then
 * unregisters itself so later layouts don't restart it.
 */
package app.screen;

import android.animation.ValueAnimator;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;

import app.attachment.CompletionListener;

/**
 * Called once the modal container has been laid out. Starts the animation
 * that slides the modal screen in.
 * 
 */
class SlideInLayoutListener implements View.OnLayoutChangeListener {
	final NavigationController controller;
	
	final BaseScreen screen;
	final CompletionListener listener;
	
	
	@Override
	public void onLayoutChange(View view, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Animates translationY from the container's height down to zero; a container 800 px tall
		// starts 800 px below its laid-out position.
		ValueAnimator animator = ValueAnimator.ofFloat(controller.modalContainer.getHeight(), 0f);
		animator.setDuration(250L);
		animator.addUpdateListener(new SlideUpdateListener(this));
		
		// Tracking stays off until SlideEndListener turns it back on.
		GardafenSdk.isTrackingEnabled = false;
		screen.onWillAppear();
		animator.start();
		animator.addListener(new SlideEndListener(this));
		controller.modalContainer.removeOnLayoutChangeListener(this);
	}
	
	SlideInLayoutListener(NavigationController controller, BaseScreen screen, 
			CompletionListener listener) {
		this.controller = controller;
		this.screen = screen;
		this.listener = listener;
	}
}
