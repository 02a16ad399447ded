/*
 * Forwards each API response payload to the screen's delegate when it is a JsonCallback, after the
 * base handling, then tells the screen controller the submit is complete.
 */
package app.screens;

import app.attachment.JsonCallback;
import app.screen.BaseScreen;

import com.gardafen.members.sdk.api.ApiResponse;

public final class SubmitDelegateScreen extends BaseScreen {
    @Override
    public void onResponse(ApiResponse response) {
        super.onResponse(response);

        // pass the response payload back to the delegate
        Object delegate = screen.delegate;
        if (delegate != null && delegate instanceof JsonCallback) {
            ((JsonCallback) delegate).onJsonResult(response.payload);
        }
        activity.screenController.onSubmitComplete();
    }
}
