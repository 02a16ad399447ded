/*
 * Fills a doctor detail screen from the doctor JSON passed in as screen_data. It writes name,
 * specialty, phone and fax into the screen's field models before the base class builds views from
 * them. Afterwards it disables the primary-doctor checkbox so it only shows the stored value.
 */
package app.screens;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.screen.BaseScreen;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.ProviderInfo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormCheckboxContainerView;

public final class DoctorInfoScreen extends BaseScreen {

	private JSONObject selectedDoctor;
	private FormField primaryCheckboxField;

	@Override
	public void bindScreen(Screen screen) {
		// When an action exists, the whole screen_data object becomes its data.
		Object data = screen.data.get("screen_data");
		if (data instanceof JSONObject) {
			JSONObject json = (JSONObject) data;
			selectedDoctor = json.optJSONObject("selectedData");
			if (screenModel.action != null) {
				screenModel.action.data = json;
			}
		}

		// Field models are edited before super.bindScreen so the views are built with these
		// values; any field lookup returning null is skipped.
		if (selectedDoctor != null) {
			final List<FormField> parent = screen.fields;

			ProviderInfo data2 = DoctorsListScreen.buildProviderEntry(activity,selectedDoctor);
			FormField df = FormField.getFieldByName(parent, "doctor_name");
			if (df != null) {
				df.text = data2.fullName;
			}

			df = FormField.getFieldByName(parent, "doctor_specialty");
			if (df != null){
				// An empty specialty is shown as the localized "None".
				if(data2.speciality.isEmpty()){
					df.text = GardafenSdk.Localizer.localize("None");
				}else{
					df.text = data2.speciality;
				}
			}

			df = FormField.getFieldByName(parent, "doctor_phone_button");
			if (df != null) {
				// An extension is appended after " +", so a number N with extension 12 shows as "N
				// +12"; the phone action gets the number without the extension.
				if (data2.extensionPhoneNumber.isEmpty()) {
					df.title = data2.formattedPhoneNumber;
				} else {
					df.title = data2.formattedPhoneNumber + " +"
							+ data2.extensionPhoneNumber;
				}

				if (df.action != null) {
					df.action.value = data2.formattedPhoneNumber;
				}
			}

			ArrayList<FormField> faxables = new ArrayList<FormField>() {
				{
					add(FormField.getFieldByName(parent,
							"doctor_fax_button"));
					add(FormField.getFieldByName(parent,
							"doctor_fax_label"));
				}
			};

			// The loop stops after the first field found; with no fax number that field gets
			// "TDFieldOptionIgnore" instead of a title.
			for (FormField e : faxables) {
				if (e == null)
					continue;

				if (!data2.formattedFaxNumber.isEmpty()) {
					if (data2.extensionFaxNumber.isEmpty()) {
						e.title = data2.formattedFaxNumber;
					} else {
						e.title = data2.formattedFaxNumber + " +"
								+ data2.extensionFaxNumber;
					}
				} else {
					e.params.add("TDFieldOptionIgnore");
				}
				break;
			}

			primaryCheckboxField = FormField.getFieldByName(parent,"makePrimaryCheckbox");
			// The first option is preselected from the doctor's isPrimary flag.
			if (primaryCheckboxField != null && primaryCheckboxField.options.size() > 0) {
				primaryCheckboxField.options.get(0).selected = data2.isPrimary;
			}
		}

		super.bindScreen(screen);

		// Runs after super.bindScreen because the checkbox view only exists once the field is
		// bound.
		if(primaryCheckboxField!=null && primaryCheckboxField.view!=null){
			FormCheckboxContainerView primaryCheckbox = (FormCheckboxContainerView)primaryCheckboxField.view;
			primaryCheckbox.getCheckbox().setEnabled(false);
		}

	}
}
