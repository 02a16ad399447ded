/*
 * Sets up the request_date picker from the hidden schedule_delay field and tags the outgoing
 * request with a mode. The mode is "OND" when the picker shows the localized "As soon as possible"
 * text and "SCH" otherwise. Both steps depend on onScreenLoaded having bound dateField, so without
 * a date-picker field the request is left as the base builds it.
 */
package app.screens;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import app.screen.BaseScreen;

public final class ScheduleDateScreen extends BaseScreen {

	private FormFieldView dateField;

	@Override
	public void onScreenLoaded(Screen screen) {
		super.onScreenLoaded(screen);
		
		FormField field = FormField.getFieldByName(screen.fields, "request_date");
		if (field != null && field.view != null) {
			// Only a FormFieldView whose params include the date picker option is bound; otherwise
			// dateField stays null and the rest of the setup is skipped.
			if ((field.view instanceof FormFieldView) && field.params.contains("TDFieldOptionDatePicker")) {
				dateField = (FormFieldView) field.view;
			}
		}
		
		if (dateField == null) return;
		
		field = FormField.getFieldByName(screen.hiddenFields, "schedule_delay");
		if (field != null) {
			String scheduleDelay = field.text;
			// A delay that does not parse as a float is ignored, and the picker is still cleared
			// below.
			try {
				dateField.setTimeInterval(Float.parseFloat(scheduleDelay));
			} catch (Exception e) {
				
			}
			dateField.clearDatePicker();
		}
	}

	@Override
	public ApiRequest buildRequestData() {
		ApiRequest request = super.buildRequestData();
		
		if (dateField != null) {
			String asSoonAsPossible = GardafenSdk.analytics.localize("As soon as possible");
			// Compares against the localized text, so the label and the check agree in every
			// language.
			if (dateField.getText().equals(asSoonAsPossible)) {
				request.params.put("mode", "OND");
			} else {
				request.params.put("mode", "SCH");
			}
			
			// request_date is copied to request_dt and also kept under its own key.
			if (request.params.containsKey("request_date")) {
				request.params.put("request_dt", request.params.get("request_date"));
			}
		}
		
		return request;
	}
}
