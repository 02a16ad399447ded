/*
 * Handles the add-medication form: after the fields validate, it gathers dosage, frequency and a
 * yes/no status from the form, and the drug name, code and code type from the coded screen_data.
 * It passes them all to the delegate's medication listener and returns to the medical history
 * screen.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SwitchFieldView;

import app.attachment.AppUtils;

import org.json.JSONObject;

import app.screen.BaseScreen;

public final class MedicationFormScreen extends BaseScreen {

	@Override
	public void bindScreen(Screen screen) {
		super.bindScreen(screen);
		// Submission is only wired when the screen defines an "addButton" field.
		View addButton = fieldViews.get("addButton");
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitMedication();
				}

			});
		}
	}

	private void submitMedication() {
		AppUtils.hideKeyboard(activity);
		// Invalid input stops here with the form left open; the keyboard is hidden either way.
		if (!validateFields())
			return;

		View dosageV = fieldViews.get("medication_dosage");

		String dosage = "";
		if (dosageV != null && dosageV instanceof FormFieldView) {
			FormFieldView dField = (FormFieldView) dosageV;
			dosage = dField.getText();
		}

		View frequencyV = fieldViews.get("medication_frequency");
		String frequency = "";
		String frequencyCode = "";
		if (frequencyV != null && frequencyV instanceof FormFieldView) {
			FormFieldView fField = (FormFieldView) frequencyV;
			frequency = fField.getText();
			// The frequency field gives both a display text and a separate code value.
			frequencyCode = fField.getFieldValue();
		}

		// The frequency code is read with the text above: if "medication_frequency" is missing or
		// is not a form view, both are sent as empty strings.

		boolean status = false;
		View v = fieldViews.get("statusQuestion");
		if (v != null && v instanceof SwitchFieldView) {
			SwitchFieldView statusQuestion = (SwitchFieldView) v;
			status = statusQuestion.isAnswerYes();
		}

		String name = "";
		String code = "";
		String code_type = "";

		// Name, code and code type come only from screen_data; without a JSONObject there, they
		// are sent as empty strings, and optString also gives "" for any missing key.
		Object sdata = screenModel.data.get("screen_data");
		if (sdata != null && sdata instanceof JSONObject) {
			JSONObject screen_data = (JSONObject) sdata;
			name = screen_data.optString("name");
			code = screen_data.optString("code");
			code_type = screen_data.optString("code_type");
		}

		Object delegate = screenModel.delegate;
		if (delegate != null
				&& delegate instanceof MedicationAllergyScreen.MedicationSelectListener) {
			MedicationAllergyScreen.MedicationSelectListener choiceScreen = (MedicationAllergyScreen.MedicationSelectListener) delegate;
			// Arguments follow the listener's order: name, code, code type, dosage, frequency
			// code, frequency text, status.
			choiceScreen.onMedicationSelected(name, code, code_type,
					dosage, frequencyCode, frequency, status);
		}

		// The return to "MyMedicalHistory" is posted 100 ms later and happens even if no listener
		// received the result.
		activity.getUiHandler().postDelayed(new Runnable() {
			public void run() {
				navigator.popToScreen(true, false, "MyMedicalHistory");
			}
		}, 100);
	}
}
