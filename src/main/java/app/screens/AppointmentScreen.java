/*
 * Customises an appointment-request form on top of BaseScreen. On load it sets the
 * communication_method options to phone or video from the request's phone_only flag, locking the
 * field in the phone case and then hiding its dropdown arrow once the base load has run. Date
 * validation adds a rule that exactly three distinct requested dates are picked, showing a
 * localized error otherwise. Before submit it dismisses any open modal, and the built request
 * copies communication_method into method_of_delivery with a Scheduled mode.
 */
package app.screens;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DatePickerField;
import com.gardafen.members.sdk.views.FormFieldView;

import java.util.HashSet;
import java.util.Set;

import app.screen.BaseScreen;

public final class AppointmentScreen extends BaseScreen {

    /**
     * Cached message; once it is non-empty, later calls skip the screen data lookup and the
     * default text.
     */
    private String errorText = "";

    /**
     * Text from the screen data key alternative_time_error_text wins over the localized default;
     * with the voice assistant on, the message is wrapped in the "1 of 1: %s" pattern.
     */
    private String buildErrorText() {
        if (errorText.isEmpty() &&
                this.screen.data.containsKey("alternative_time_error_text") &&
                !this.screen.data.get("alternative_time_error_text").toString().isEmpty()) {
            errorText = (String) this.screen.data.get("alternative_time_error_text");
        }
        if (errorText.isEmpty()) {
            errorText = GardafenSdk.analytics.localize("Selected appointment times must be unique");
        }
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            errorText = GardafenSdk.analytics.localize("1 of 1: %s", errorText);
        }
        return errorText;
    }

    @Override
    public boolean validateDates() {
        // The uniqueness check runs only when the base validation passes; a base failure is
        // returned unchanged.
        boolean result = super.validateDates();
        if (result) {
            // A set drops duplicates, so two pickers holding the same value count once.
            Set<String> requestedDateValues = new HashSet<>();

            for (FormField field : this.screen.fields) {
                // Matches any field whose name contains "requested_dates." and that has a view;
                // pickers whose value is not a String are left out of the count.
                if (field.name.contains("requested_dates.") && this.views.containsKey(field.name)) {
                    if (this.views.get(field.name) instanceof DatePickerField) {
                        DatePickerField datePickerField = (DatePickerField) this.views.get(field.name);
                        if (datePickerField.getFieldValue() instanceof String)
                            requestedDateValues.add((String) datePickerField.getFieldValue());
                    }
                }
            }

            // Exactly three distinct values are required: pickers holding A, B, A give size 2 and
            // fail, and a form with fewer than three such fields can never pass.
            if (requestedDateValues.size() != 3) {
                this.activity.showError(this.buildErrorText());
                return false;
            } else
                return true;
        }
        return result;
    }

    @Override
    public void onScreenLoad(Screen screen) {
        for (final FormField field : screen.fields) {
            if (field.name.equals("communication_method")) {
                // The lock is cleared first, so the field ends up unlocked whenever phone_only is
                // not true.
                if (field.params != null && field.params.contains("TDFieldOptionLocked")) {
                    field.params.remove("TDFieldOptionLocked");
                }
                
                // phone_only must be present and a Boolean true; any other value takes the video
                // branch.
                if (this.request.params.containsKey("phone_only") &&
                        this.request.params.get("phone_only") instanceof Boolean &&
                        (Boolean)this.request.params.get("phone_only")) {
                    for (FieldOption option : field.options) {
                        // Names are compared in upper case, so "Video" or "phone" also match;
                        // options with other names keep their selection.
                        if (option.name.toUpperCase().equals("VIDEO"))
                            option.selected = false;
                        else if (option.name.toUpperCase().equals("PHONE"))
                            option.selected = true;
                    }
                    // The lock is added back only when the params list exists.
                    if (field.params != null)
                        field.params.add("TDFieldOptionLocked");
                } else {
                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO"))
                            option.selected = true;
                        else if (option.name.toUpperCase().equals("PHONE"))
                            option.selected = false;
                    }
                }
            }
        }

        // Option selection and the lock are set before the base load so it sees their final state;
        // the arrow removal follows it and reads field.view.
        super.onScreenLoad(screen);

        for (FormField field : screen.fields) {
            if (field.name.equals("communication_method")) {
                if (field.params != null && field.params.contains("TDFieldOptionLocked")) {
                    // The cast requires the locked field's view to be a FormFieldView.
                    FormFieldView editableField = (FormFieldView)(field.view);
                    editableField.removeDownArrow();
                }
            }
        }
    }

    @Override
    public void beforeSubmit(ApiResponse response) {
        // dismiss modal screen if present
        if (mainActivity.navigation.hasModal())
            mainActivity.navigation.dismissModal();

        super.beforeSubmit(response);
    }

    @Override
    public void onFieldChanged(FormField field) {
        // Date-time picker changes reach the base handler only when the picker reports a valid
        // value; invalid changes are dropped.
        if (field.type.equals("formDateTimePicker")) {
            if (((DatePickerField)field.view).isValid())
                super.onFieldChanged(field);
        } else
            super.onFieldChanged(field);
    }

    @Override
    public ApiRequest buildParams() {
        ApiRequest result = super.buildParams();

        // A non-empty value such as "Phone" adds mode_of_delivery "Scheduled" and
        // method_of_delivery "Phone"; communication_method itself stays in the request.
        if (result.params.containsKey("communication_method")) {
            Object methodOfDelivery = result.params.get("communication_method");
            if (!methodOfDelivery.toString().isEmpty()) {
                result.params.put("mode_of_delivery", "Scheduled");
                result.params.put("method_of_delivery", result.params.get("communication_method").toString());
            }
        }

        return result;
    }
}
