/*
 * Finishes the modal slide-in started by SlideInLayoutListener: it updates focusability, drops the
 * container's layer, announces the presented modal, calls the optional listener and re-enables
 * tracking. Because Animator also calls onAnimationEnd after a cancel, these steps run whether the
 * slide completes or is cancelled.
 */
package app.screen;

import android.animation.Animator;
import android.view.View;

import app.event.AppEvent;
import app.event.EventSource;
import app.event.SingleEntryMap;

import com.gardafen.members.sdk.GardafenSdk;

/**
 * Called when the modal screen animation ends. Notifies the modal screen
 * that it has been presented.
 */
class SlideEndListener implements Animator.AnimatorListener {
	final SlideInLayoutListener layoutListener;
	
	@Override
	public void onAnimationCancel(Animator animator) {
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		
		// Skipped for the screen named VideoConsultRoom and for screens without data or a name.
		if(layoutListener.screen.screenData!=null && 
				layoutListener.screen.screenData.name!=null &&
				!layoutListener.screen.screenData.name.equals("VideoConsultRoom")){
			layoutListener.controller.setFocusableViews(layoutListener.controller.screenStack.peek().fieldViews, false);
		}
		layoutListener.controller.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
		// The event's source entry is the screen now on top of the controller's stack.
		layoutListener.screen.dispatchEvent(AppEvent.MODAL_PRESENTED, 
				SingleEntryMap.singletonMap(EventSource.FROM_CONTROLLER, layoutListener.
						controller.screenStack.peek()));
		if (layoutListener.listener != null) {
			layoutListener.listener.onComplete();
		}
		
		// Undoes the tracking switch-off made when the slide started.
		GardafenSdk.isTrackingEnabled = true;
		if (GardafenSdk.isVoiceAssistantEnabled()) {
			layoutListener.controller.setModalClickBlocker(true);
		}
		if (GardafenSdk.isInForeground){
				layoutListener.controller.getNavBarLayout().setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	@Override
	public void onAnimationStart(Animator animator) {
	}

	SlideEndListener(SlideInLayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}
}
