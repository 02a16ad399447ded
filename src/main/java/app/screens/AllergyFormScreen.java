/*
 * Handles the add-allergy form: once the fields validate, it collects the reactant, reaction and
 * yes/no status and passes them to the delegate's allergy listener. It then returns to the medical
 * history screen. The reactant comes from a coded pick passed in as screen_data when there is one,
 * and otherwise from the typed reactant field.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SwitchFieldView;

import app.attachment.AppUtils;

import org.json.JSONObject;

import app.screen.BaseScreen;

public final class AllergyFormScreen extends BaseScreen {

	@Override
	public void bindScreen(Screen screen) {
		super.bindScreen(screen);
		// Submission is only wired when the bound screen defines an "addButton" field.
		View addButton = fieldViews.get("addButton");
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitAllergy();
				}

			});
		}
	}

	private void submitAllergy() {
		AppUtils.hideKeyboard(activity);
		if (!validateFields())
			return;

		String reactantCode = "";
		String reaction = "";
		String name = "";
		String code = "";
		View v;
		boolean codedSelection = false;

		v = fieldViews.get("allergy_reactantName");
		Object sdata = screenModel.data.get("screen_data");
		// A JSONObject in screen_data marks a coded pick, so its name and code win over the typed
		// field, and its name doubles as the reactant code; optString yields an empty string for a
		// missing key.
		if (sdata != null && sdata instanceof JSONObject) {
			JSONObject screen_data = (JSONObject) sdata;
			name = screen_data.optString("name");
			code = screen_data.optString("code");
			codedSelection = true;
			reactantCode = name;
		} else if (v != null && v instanceof FormFieldView) {
			FormFieldView rnField = (FormFieldView) v;
			reactantCode = rnField.getFieldValue();
			name = rnField.getText();
		}

		// Covers a typed entry with no separate field value: a field value of "" and text "Pollen"
		// send "Pollen" as the reactant code.
		if (reactantCode.isEmpty()) {
			reactantCode = name;
		}

		View reactionV = fieldViews.get("allergy_reaction");
		if (reactionV != null && reactionV instanceof FormFieldView) {
			FormFieldView reaField = (FormFieldView) reactionV;
			reaction = reaField.getText();
		}
		boolean status = false;
		v = fieldViews.get("statusQuestion");
		if (v != null && v instanceof SwitchFieldView) {
			SwitchFieldView statusQuestion = (SwitchFieldView) v;
			status = statusQuestion.isAnswerYes();
		}
		Object delegate = screenModel.delegate;
		if (delegate != null
				&& delegate instanceof MedicationAllergyScreen.AllergySelectListener) {
			MedicationAllergyScreen.AllergySelectListener choiceScreen = (MedicationAllergyScreen.AllergySelectListener) delegate;
			choiceScreen.onAllergySelected(reactantCode, name, code, reaction, codedSelection,
					status);
		}

		// The pop back to the screen named "MyMedicalHistory" is posted 100 ms later on the UI
		// handler. It runs even when no delegate received the result.
		activity.getUiHandler().postDelayed(new Runnable() {
			public void run() {
				navigator.popToScreen(true, false, "MyMedicalHistory");
			}
		}, 100);
	}
}
