/*
 * Runs on each layout of the anchor until the top screen reports its exiting views, then hides the
 * anchor and posts a FadeInRunnable carrying the screen just below the top. Before that check it
 * stores the hit rectangles of the top two screens' root layouts, so the stack must hold at least
 * two screens.
 */
package app.screen;

import android.view.View;

import app.attachment.CompletionListener;

import java.util.HashMap;
import java.util.Stack;

/**
 * Waits until the anchor {@link View} is laid out and then posts the push
 * transition between the two topmost screens of the stack.
 */
class FadeInLayoutListener implements View.OnLayoutChangeListener {
	final NavigationController controller;
	
	final View anchor;
	final BaseScreen screen;
	final Runnable endAction;
	final HashMap focusableViews;
	final CompletionListener listener;
	
	
	@Override
	public void onLayoutChange(View view, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		controller.screenStack.peek().rootLayout.getHitRect(controller.screenStack.peek().hitRect);
		Stack<BaseScreen> stack = controller.screenStack;
		BaseScreen previous = stack.get(stack.size() - 2);
		previous.rootLayout.getHitRect(controller.screenStack.get(controller.screenStack.size() - 2).hitRect);
		controller.exitingViews = controller.screenStack.peek().getExitingViews();
		// Returning here keeps the listener registered, so the next layout pass tries again.
		if (controller.exitingViews == null) {
			return;
		}
		// prevent this from firing repeatedly
		anchor.removeOnLayoutChangeListener(this);
		// Kept invisible until FadeInRunnable restores full alpha at the start of the transition.
		anchor.setAlpha(0f);
		
		
		controller.activityHost.getMainView().post(new FadeInRunnable(this, previous));
	}
	
	FadeInLayoutListener(NavigationController controller, View anchor, BaseScreen screen,
			Runnable runnable, HashMap focusableViews, CompletionListener listener) {
		this.controller = controller;
		this.anchor = anchor;
		this.screen = screen;
		this.endAction = runnable;
		this.focusableViews = focusableViews;
		this.listener = listener;
	}
}
