/*
 * Splits the submitted phone number into an area code and a local number before sending, and after
 * a response hands the payload to a JsonCallback delegate.
 */
package app.screens;

import app.attachment.AppUtils;
import app.attachment.JsonCallback;
import app.screen.BaseScreen;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;

public final class PhoneFormatScreen extends BaseScreen {
    @Override
    public void onResponse(ApiResponse response) {
        super.onResponse(response);

        // pass the response payload back to the delegate
        Object delegate = screen.delegate;
        if (delegate != null && delegate instanceof JsonCallback) {
            ((JsonCallback) delegate).onJsonResult(response.payload);
        }

        // Loading is cleared after a 100 ms delay, once the delegate has handled the payload.
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.screenController.setLoading(false);
            }
        }, 100);
    }

    @Override
    public ApiRequest buildRequest() {
        ApiRequest request = super.buildRequest();

        // extract area code
        Object phoneObj = request.params.get("phone_faxes.0.phone_number");
        // Applies only to a String value. Non-digits are stripped, and with more than three digits
        // the first three become the area code: "(555) 123-4567" gives area code "555" and number
        // "1234567". Three or fewer digits send an empty area code.
        if (phoneObj != null && phoneObj instanceof String) {
            String phone = AppUtils.stripNonDigits(phoneObj.toString());
            String code = "";
            if (phone.length() > 3) {
                code = phone.substring(0, 3);
                phone = phone.substring(3);
            }
            request.params.put("phone_faxes.0.area_code", code);
            request.params.put("phone_faxes.0.phone_number", phone);
        }
        return request;
    }
}
