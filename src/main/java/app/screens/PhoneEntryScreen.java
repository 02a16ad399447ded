package app.screens;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import app.attachment.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

import app.screen.BaseScreen;

/**
 * A form screen whose name and phone fields are prefilled from the selected data
 */
public final class PhoneEntryScreen extends BaseScreen {

    @Override
    public void onSetScreen(Screen s) {

        // Prefill the fields from the selected data, if present
        Object rawData = s.data.get("screen_data");
        JSONObject screenData = null;

        if (rawData != null && rawData instanceof JSONObject) {
            screenData = ((JSONObject) rawData).optJSONObject("selectedData");
        }

        // The selected data's "home_phone" fills the "phone_number" field; a missing key becomes
        // an empty string.
        if (screenData != null) {
            for (FormField field : s.fields) {
                if (field.name.equals("first_nm")) {
                    field.text = screenData.optString("first_nm");
                }

                if (field.name.equals("last_nm")) {
                    field.text = screenData.optString("last_nm");
                }

                if (field.name.equals("phone_number")) {
                    field.text = screenData.optString("home_phone");
                }
            }

            // Check if we need to add a hidden non_member_id param
            if (screenData.has("non_member_id")) {
                HashMap<String, String> hiddenParams = new HashMap<>();
                hiddenParams.put("non_member_id", screenData.optString("non_member_id"));
                addHiddenParams(hiddenParams);
            }
        }

        super.onSetScreen(s);
    }

    @Override
    public void onSubmitted(ApiResponse response) {
        super.onSubmitted(response);
        activity.screenController.setLoading(true, false, null);
        finishScreen(); // back to the list, which the answer's screens show again
    }

    @Override
    public ApiRequest getRequestData() {
        ApiRequest request = super.getRequestData();

        // Phone number cleanup and splitting area code
        Object phoneField = request.params.get("phone_number");
        if (phoneField != null && phoneField instanceof String) {
            String phoneNumber = AppUtils.stripNonDigits((String) phoneField);
            // With ten or more digits the first three become area_code and the rest replace
            // phone_number, for example "(555) 123-4567" sends 555 and 1234567. Shorter numbers
            // are sent unchanged.
            if (phoneNumber.length() >= 10) {
                String areaCode = phoneNumber.substring(0, 3);
                String phone = phoneNumber.substring(3);
                request.params.put("area_code", areaCode);
                request.params.put("phone_number", phone);
            }
        }

        return request;
    }
}
