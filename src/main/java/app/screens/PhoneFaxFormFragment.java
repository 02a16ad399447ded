/*
 * Saves phone and fax fields in one request: the base params are extended for two entries,
 * prefixes phone_faxes.0. and phone_faxes.1., and the hearing_impaired value is added as
 * hearing_impaired_orig. After a save the app state is reloaded.
 */
package app.screens;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.RestResponse;
import com.gardafen.members.sdk.data.FormField;
import app.attachment.FormFieldView;

import app.attachment.AppUtils;

import app.screen.BaseScreen;

/**
 * Form screen for the phone and fax numbers, both sent with a single request
 */

public final class PhoneFaxFormFragment extends BaseScreen {

    @Override
    public void onSaveRequest(RestResponse response) {
        super.onSaveRequest(response);

        // Reload the app state
        activity.appState.reload(true, false, null);
    }

    @Override
    public ApiRequest buildRequest() {
        ApiRequest params = super.buildRequest();
        String destPrefix =  "phone_faxes.0.";
        // Each withParam call returns new params, so both prefixes end up in the request.
        params = AppUtils.withParam(params, destPrefix);
        destPrefix =  "phone_faxes.1.";
        params = AppUtils.withParam(params, destPrefix);

         // The value is added only when the field has a view and a non-null value; the cast
         // requires that view to be a FormFieldView.
         FormField field = FormField.getFieldByName(screen.fields,"hearing_impaired");
        if (field != null && field.view != null) {
            FormFieldView v = (FormFieldView) field.view;
            if (v.getFieldValue() != null) {
                request.body.put("hearing_impaired_orig", v.getFieldValue());
            }
        }

        return params;
    }
}
