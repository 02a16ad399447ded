/*
 * Screen that updates app navigation on create and pause, drops "selectedData" from its inherited
 * request, and refreshes the navigator after non-error responses.
 */
package app.screens;

import app.attachment.AppUtils;
import app.screen.BaseScreen;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;

public final class MessageCenterRootScreen extends BaseScreen {
    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.updateNavigation(this.activity);
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
        // Error responses bypass the base success handling and the navigator refresh.
        if (apiResponse.isError()) {
            handleErrorResponse(apiResponse);
        } else {
            super.onSuccess(apiResponse);

            this.activity.navigator.refresh();
        }
    }

    @Override
    public ApiRequest buildRequest() {
        ApiRequest request = super.buildRequest();

        // Removes the parameter only when the base request included it.
        if (request.params.containsKey("selectedData")) {
            request.params.remove("selectedData");
        }

        return request;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Updates navigation again as the screen leaves the foreground.
        AppUtils.updateNavigation(this.activity);
    }
}
