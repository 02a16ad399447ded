/*
 * Extends the base request builder so that email_notification and email are set according to which
 * of two email views exist: the primary email_notification view and the first additional
 * participant's. When both exist, their texts are joined into one email value.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.views.FormFieldView;

import app.screen.BaseScreen;

public final class EmailNotificationScreen extends BaseScreen {
    @Override
    public ApiRequest buildParams() {
        ApiRequest result = super.buildParams();

        // Four cases by which view exists: neither forces email_notification to "0"; only the
        // participant's forces "0" and takes its text as email; only the primary takes its text as
        // email and leaves email_notification as the base built it; both join the texts.
        if (!this.views.containsKey("email_notification") && !this.views.containsKey("additional_participants.0.email_notification")) {
            result.params.put("email_notification", "0");
        } else if (!this.views.containsKey("email_notification") && this.views.containsKey("additional_participants.0.email_notification")) {
            result.params.put("email_notification", "0");

            View view = this.views.get("additional_participants.0.email_notification");
            if (view != null && view instanceof FormFieldView) {
                FormFieldView formField = (FormFieldView) view;
                result.params.put("email", formField.getText());
            }
        } else if (this.views.containsKey("email_notification") && !this.views.containsKey("additional_participants.0.email_notification")) {
            View view = this.views.get("email_notification");
            if (view != null && view instanceof FormFieldView) {
                FormFieldView formField = (FormFieldView) view;
                result.params.put("email", formField.getText());
            }
        } else if (this.views.containsKey("email_notification") && this.views.containsKey("additional_participants.0.email_notification")) {
            View view = this.views.get("email_notification");
            View view1 = this.views.get("additional_participants.0.email_notification");
            // Both views must be FormFieldView instances, otherwise email is not added at all.
            if (view != null && view instanceof FormFieldView && view1 != null && view1 instanceof FormFieldView) {
                FormFieldView formField = (FormFieldView) view;
                FormFieldView formField1 = (FormFieldView) view1;

                String emails = formField.getText() + " & " + formField1.getText();
                result.params.put("email", emails);
            }
        }

        return result;
    }
}
