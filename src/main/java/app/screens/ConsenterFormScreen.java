package app.screens;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;

import app.attachment.AppUtils;

import app.screen.BaseScreen;

/**
 * A form screen used for adding an authorized consenter.
 */
public final class ConsenterFormScreen extends BaseScreen {

    /**
     * Post-processes the request when a phone_number param was entered
     */
    @Override
    public ApiRequest getRequestData() {
        ApiRequest req = super.getRequestData();
        // Assumes the param is a String and throws otherwise. Defaults are applied only when a
        // phone number was entered.
        if (req.params.get("phone_number") != null && !((String) req.params.get("phone_number")).isEmpty()) {
            req = AppUtils.applyDefaults(req, null, true);
        }
        return req;
    }

    @Override
    public void onSubmitted(ApiResponse response) {
        // The spinner is hidden only after the submit callback runs.
        submitWithCallback(response, new BaseScreen.Callback() {
            @Override
            public void execute() {
                activity.screenController.hideSpinner();
            }
        });
    }
}
