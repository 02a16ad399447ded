/*
 * Passes each state change, with its success flag and status code unchanged, to the bound screen's
 * handleStateChange.
 */
package app.screen;

import app.state.StateMonitor;

public final class ForwardingStateListener implements StateMonitor.StateListener {
	public final BaseScreen screen;
	
	@Override
	public final void onStateChanged(boolean success, int statusCode) {
		screen.handleStateChange(success, statusCode);
	}
	
	public ForwardingStateListener(BaseScreen screen) {
		this.screen = screen;
	}
	
}
