/*
 * Turns the screen's consultation records into list rows. getScreenListData takes the
 * "consultations" array from the screen_data object. buildRowItems then rebuilds the consultations
 * list through loadConsultations and parseConsultation, and makes one ListItem per consultation:
 * the specialty is the title, the styled diagnosis is the subtitle and the formatted date is the
 * right label. The add button sends a screen action for ConsultationMembers through onAction.
 */
package app.screens;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.Consultation;
import com.gardafen.members.sdk.data.FieldAction;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.TypefaceSpan;
import app.list.ListItem;
import res.ColorRes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultationListScreen extends ListScreen {

	/**
	 * Cleared and refilled on every buildRowItems call, so it only ever holds the rows parsed from
	 * the latest listData.
	 */
	private ArrayList<Consultation> consultations = new ArrayList<Consultation>();

	/**
	 * Static, so it can be called without a screen instance. optString gives "" for a missing key,
	 * so a row with no name keys still gets patientName " " rather than null.
	 */
	public static Consultation parseConsultation(Context context, JSONObject consultationRow) {
		Consultation consultation = new Consultation();
		consultation.rawData = consultationRow;
		consultation.specialtyName = GardafenSdk.analytics.localize(consultationRow.optString("specialty_name"));
		consultation.hasExcuse = consultationRow.optBoolean("excuse_note_present");

		String diagnosis = consultationRow.optString("diagnosis_name");
		consultation.diagnosis.append(diagnosis);
		if (consultation.hasExcuse) {
			// The newline goes in only between a non-empty diagnosis and the note, so an empty
			// diagnosis does not leave a blank first line.
			if (diagnosis.isEmpty() == false) {
				consultation.diagnosis.append("\n");
			}

			// Taken after the separator, so the colour and bold spans cover only the note text;
			// EXCLUSIVE_EXCLUSIVE keeps text added later at either edge unstyled.
			int start = consultation.diagnosis.length();
			consultation.diagnosis.append(GardafenSdk.analytics.localize("Authorized Excuse Note Available"));
			consultation.diagnosis.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.excuseNoteColor)), start, consultation.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			consultation.diagnosis.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().inBold().getTypeface()), start, consultation.diagnosis.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Parts are joined with one space, so a row with only "Ann" as first name gives "Ann ".
		consultation.patientName = consultationRow.optString("member_first_name") + " " + consultationRow.optString("member_last_name");
		consultation.doctorsName = consultationRow.optString("provider_first_name") + " " + consultationRow.optString("provider_last_name");
		// Stored as sent, unlike specialtyName, which is localized.
		consultation.doctorsSpecialty = consultationRow.optString("specialty_name");
		consultation.formattedDate = AppUtils.formatDateTime(consultationRow.optString("time_zone"), consultationRow.optString("request_date"));

		// Each non-empty entry becomes one "- " line and empty entries are skipped, so ["A", "",
		// "B"] gives "- A\n- B".
		JSONArray prescriptions = consultationRow.optJSONArray("prescriptions");
		if (prescriptions != null && prescriptions.length() > 0) {
			for (int i = 0; i < prescriptions.length(); i++) {
				String prescription = prescriptions.optString(i);

				if (prescription.isEmpty() == false) {
					if (consultation.rxPrescribed.isEmpty() == false) {
						consultation.rxPrescribed += "\n";
					}

					consultation.rxPrescribed += "- " + prescription;
				}
			}
		}

		return consultation;
	}

	private void loadConsultations(JSONArray consultationsList) {
		// Clearing before the null check means a null array leaves an empty list rather than stale
		// consultations.
		consultations.clear();
		
		if (consultationsList == null) return;

		for (int i = 0; i < consultationsList.length(); i++) {
			JSONObject consultationRow = consultationsList.optJSONObject(i);
			// Entries that are not JSON objects are skipped.
			if (consultationRow != null) {
				Consultation consultation = parseConsultation(this.context, consultationRow);
				
				consultations.add(consultation);
			}
		}
	}

	@Override
	public JSONArray getScreenListData() {
		// Returns null when screen_data is absent, is not a JSONObject, or has no "consultations"
		// array.
		if (screen.data.containsKey("screen_data")) {
			Object dataObject = screen.data.get("screen_data");
			
			if (dataObject instanceof JSONObject) {
				JSONObject data = (JSONObject) screen.data.get("screen_data");
				return data.optJSONArray("consultations");
			}
		}
		
		return null;
	}
	
	@Override
	public String getEmptyTitle(boolean isEmpty) {
		// On the ConsultationList screen the screen's own title is shown whatever isEmpty is.
		if (screen.name.equals("ConsultationList")) return screen.title;
		
		return super.getEmptyTitle(isEmpty);
	}
	
	@Override
	public void onAddClicked() {
		FieldAction action = new FieldAction();
		action.type = "screen";
		action.value = "ConsultationMembers";
		onAction(action, null);
	}

	@Override
	public void buildRowItems() {
		// Parsing comes first, so the loop below reads consultations built from the current
		// listData.
		loadConsultations(listData);
		rowItems.clear();
		
		for (Consultation consultation : consultations) {
			ListItem item = new ListItem(consultation.specialtyName, consultation.diagnosis, consultation.rawData, this);
			item.rightLabel = consultation.formattedDate;
			rowItems.add(item);
		}
	}
	
	@Override
	public String getAddButtonTitle() {
		return GardafenSdk.analytics.localize("Speak to a Doctor");
	}
}
