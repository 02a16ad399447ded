/*
 * Visit request form. validatePhotos requires at least one photo for phone Dermatology visits,
 * using the picker bound in onScreenLoaded. Selecting a row from the doctor list fills the PCP
 * name, work phone and fax fields. On ConsultationBhContact, a provider who can't prescribe
 * triggers the target screen's own action. buildRequestData sets send_ccr_to_pcp_flg and default
 * phone/fax type codes before cleaning both phone/fax entries.
 */
package app.screens;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.PhotoPickerField;

import app.attachment.AppUtils;
import app.list.ListItem;
import app.screen.BaseScreen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VisitRequestScreen extends BaseScreen implements DoctorListScreen.RowSelectionListener {

	private PhotoPickerField photoView;
	/**
	 * Replaced only when the picker holds photos, so an empty picker leaves the previous list in
	 * place.
	 */
	private ArrayList<Photo> photos = new ArrayList<Photo>();

	@Override
    public boolean validatePhotos(FormField nextButton) {
        if (photoView != null && photoView.getPhotosArray().isEmpty() == false) {
            this.photos = photoView.getPhotosArray();
        }

        // Dermatology visits by phone need at least one attached image
        if (urlRequest.params.containsKey("specialty_name") && urlRequest.params.get("specialty_name").equals("Dermatology") && (urlRequest.params.containsKey("communication_method") && ((String) urlRequest.params.get("communication_method")).toLowerCase().equals("phone")) ) {

            if (photos.size() < 1) {
                String message = GardafenSdk.analytics.localize("At least 1 image is required for this type of visit");
                // With the voice assistant on, the message is wrapped in the localized "1 of 1:
                // %s" pattern.
                if (GardafenSdk.isVoiceAssistantEnabled()) message = GardafenSdk.analytics.localize("1 of 1: %s", message);
                this.host.showError(message);
                return false;
            }
        }

		// The base photo checks still run after this rule passes.
		return super.validatePhotos(nextButton);
	}

	@Override
	public void onRowSelected(ListItem item) {
		// Index 0 of the phone/fax fields is the work phone and index 1 is the work fax; any field
		// missing from fieldMap is null and skipped below.
		FormFieldView fieldViewFirstName = (FormFieldView) fieldMap.get("pcp.first_nm");
		FormFieldView fieldViewLastName = (FormFieldView) fieldMap.get("pcp.last_nm");
		FormFieldView fieldViewWorkNumber = (FormFieldView) fieldMap.get("pcp.phone_faxes.0.phone_number");
		FormFieldView fieldViewWorkNumberExt = (FormFieldView) fieldMap.get("pcp.phone_faxes.0.phone_extension");
		FormFieldView fieldViewFaxWorkNumber = (FormFieldView) fieldMap.get("pcp.phone_faxes.1.phone_number");
		FormFieldView fieldViewFaxWorkExt = (FormFieldView) fieldMap.get("pcp.phone_faxes.1.fax_extension");

		if (fieldViewFirstName != null) {
			fieldViewFirstName.setTextValue(item.rawData.optJSONObject("provider").optString("first_nm"));
		}

		if (fieldViewLastName != null) {
			fieldViewLastName.setTextValue(item.rawData.optJSONObject("provider").optString("last_nm"));
		}

		// Each entry is routed by its type code, so a later entry of the same type overwrites an
		// earlier one.
		JSONArray providerPhoneFaxArr = item.rawData.optJSONObject("provider").optJSONArray("party_phone_faxes");

		if (providerPhoneFaxArr != null) {
			for (int i=0; i < providerPhoneFaxArr.length(); i++) {
				JSONObject item_object = providerPhoneFaxArr.optJSONObject(i);

				if (item_object != null) {
					String phone_fax_type_cd = item_object.optString("phone_fax_type_cd");
					String area_code = item_object.optString("area_code");
					String number = item_object.optString("phone_number");
					// The local number is split after its third character, so "5551234" gives
					// "(area) 555-1234". A number shorter than three characters is used as is.
					String full_number = number.length() >= 3 ? "(" + area_code + ") " + number.substring(0,3) + "-" + number.substring(3) : "(" + area_code + ") " + number;
					// An empty extension leaves the current extension field unchanged.
					String extension = item_object.optString("extension");

					// Entries with any other type code are ignored.
					if (phone_fax_type_cd.equals("PHONEFAXTYPE_WORK")) {
						if (fieldViewWorkNumber != null) {
							fieldViewWorkNumber.setTextValue(full_number);
						}

						if (fieldViewWorkNumberExt != null && extension != null && !extension.isEmpty()) {
							fieldViewWorkNumberExt.setTextValue(extension);
						}
					} else if (phone_fax_type_cd.equals("PHONEFAXTYPE_WORKFAX")) {
						if (fieldViewFaxWorkNumber != null) {
							fieldViewFaxWorkNumber.setTextValue(full_number);
						}

						if (fieldViewFaxWorkExt != null && extension != null && !extension.isEmpty()) {
							fieldViewFaxWorkExt.setTextValue(extension);
						}
					}
				}
			}
		}
	}

	@Override
	public void onAction(FieldAction action, FormField field) {
		// Matches by identity, so only the screen's own action object is redirected, and only on
		// ConsultationBhContact.
		if (action == screen.action && screen.name.equals("ConsultationBhContact")) {
			// Providers who can't prescribe go straight on with the target screen's own action
			if (urlRequest.params.containsKey("provider_can_prescribe") && (boolean) urlRequest.params.get("provider_can_prescribe") == false) {
				// When the target screen is missing or has no action, the original action runs
				// below instead.
				Screen prescreenScreen = GardafenSdk.tracker.findScreen(action.value);
				FieldAction preAction = new FieldAction();
				if (prescreenScreen != null && prescreenScreen.action != null) {
					preAction.type = prescreenScreen.action.type;
					preAction.value = prescreenScreen.action.value;
					preAction.needsValidation = prescreenScreen.action.needsValidation;

					super.onAction(preAction, field);
					return;
				}
			}
		}

		super.onAction(action, field);
	}

	@Override
    public void onScreenLoaded(Screen screen) {
        super.onScreenLoaded(screen);
        FormField field = FormField.getFieldByName(this.screen.fields, "attached_images");
        if (field != null) {
            if (field.view instanceof PhotoPickerField) {
                this.photoView = (PhotoPickerField)field.view;
            }
        }
	}

	@Override
	public ApiRequest buildRequestData() {
		ApiRequest request = super.buildRequestData();

		// A non-empty provider ID sets the flag to "Y"; otherwise it is "N" and the two type codes
		// are filled in if the first one is absent.
		if (request.params.containsKey("pcp.provider_id") && !request.params.get("pcp.provider_id").toString().isEmpty()) {
			request.params.put("send_ccr_to_pcp_flg", "Y");
		} else {
			request.params.put("send_ccr_to_pcp_flg", "N");

			if (!request.params.containsKey("pcp.phone_faxes" + ".0.phone_fax_type_cd")) {
				request.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
				request.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
			}
		}

		// Cleaning runs once per phone/fax entry prefix, after the flag and the type codes are
		// set.
		request = AppUtils.cleanFields(request, "pcp.phone_faxes.0.");
		request = AppUtils.cleanFields(request, "pcp.phone_faxes.1.");
		return request;

	}
}
