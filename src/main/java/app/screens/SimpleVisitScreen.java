/*
 * Sends the base form request after AppUtils.cleanFields with a null prefix, and pops this screen
 * once a refresh has completed.
 */
package app.screens;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;

import app.attachment.AppUtils;
import app.screen.BaseScreen;

public final class SimpleVisitScreen extends BaseScreen {

	@Override
	public ApiRequest buildRequestData() {
		ApiRequest data = super.buildRequestData();
		
		data = AppUtils.cleanFields(data, null);
		
		return data;
	}

	@Override
	public void onRefresh(final ApiResponse response) {
		super.onRefreshComplete(response, new RefreshAction() {
			@Override
			public void execute() {
				// Runs only as the completion step of onRefreshComplete.
				navigationController.popScreen(true, false, null);
			}
		});
	}
}
