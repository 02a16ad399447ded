/*
 * Edits an existing provider from a doctors list. onSetScreen reads screen_data.selectedData,
 * builds a ProviderInfo through DoctorsListScreen.buildProviderEntry and fills the name,
 * specialty, phone, fax and primary-care fields. buildRequest then adds the provider's stored
 * record ids, and onAppEvent adds provider ids to the URL request. On a response, the first
 * DoctorsListScreen in the navigation stack is either updated with the result or has the entry
 * removed.
 */
package app.screens;

import app.event.AppEvent;
import app.event.EventSource;
import app.screen.BaseScreen;

import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.ProviderInfo;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;

import org.json.JSONObject;

public final class ProviderDetailScreen extends BaseScreen {
    /**
     * Stays null until onSetScreen finds a screen_data object; buildRequest dereferences it, so it
     * requires that setup first.
     */
    private ProviderInfo provider;
    private JSONObject selectedData;

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> params) {
        super.onAppEvent(event, params);
        // Both ids go into urlRequest after the base event handling, and only once a provider has
        // been built.
        if (provider != null) {
            urlRequest.params.put("provider_id", provider.providerId);
            urlRequest.params.put("member_provider_relation_id", provider.memberProviderRelationId);
        }
    }

    @Override
    public void onSetScreen(Screen screen) {
        Object data = screen.data.get("screen_data");
        // Fields are filled before super.onSetScreen, so the base class receives the
        // already-filled screen.
        if (data != null && data instanceof JSONObject) {
            selectedData = ((JSONObject) data).optJSONObject("selectedData");
            provider = DoctorsListScreen.buildProviderEntry(activity, selectedData);

            FormField firstNameField = FormField.getFieldByName(screen.fields, "first_nm");
            if (firstNameField != null)
                firstNameField.text = provider.firstName;

            FormField lastNameField = FormField.getFieldByName(screen.fields, "last_nm");
            if (lastNameField != null)
                lastNameField.text = provider.lastName;

            FormField specialtyField = FormField.getFieldByName(screen.fields, "provider_specialties.0.provider_taxonomy_cd");
            // Each option is compared with the last specialty's name, trimmed and ignoring case;
            // options whose text is null keep their selection, and every other option is
            // deselected unless it matches.
            if (specialtyField != null && provider.specialities.size() > 0) {
                for (FieldOption option : specialtyField.options) {
                    String title = option.text;
                    String specTitle = provider.specialities.getLast().getSpecialtyName();
                    if (title != null && specTitle != null) {
                        if (title.trim().equalsIgnoreCase(specTitle.trim()))
                            option.selected = true;
                        else
                            option.selected = false;
                    }
                }
            }

            FormField phoneField = FormField.getFieldByName(screen.fields, "phone_faxes.0.phone_number");
            if (phoneField != null)
                phoneField.text = provider.formattedPhoneNumber;

            FormField faxField = FormField.getFieldByName(screen.fields, "phone_faxes.1.phone_number");
            if (faxField != null)
                faxField.text = provider.formattedFaxNumber;

            FormField phoneExField = FormField.getFieldByName(screen.fields, "phone_faxes.0.extension");
            if (phoneExField != null)
                phoneExField.text = provider.extensionPhoneNumber;

            FormField faxExField = FormField.getFieldByName(screen.fields, "phone_faxes.1.extension");
            if (faxExField != null)
                faxExField.text = provider.extensionFaxNumber;

            FormField pcp_flg = FormField.getFieldByName(screen.fields, "pcp_flg");
            // Only the first pcp_flg option is set, and it is selected exactly when the provider
            // is primary.
            if (pcp_flg != null && pcp_flg.options.size() > 0) {
                pcp_flg.options.get(0).selected = provider.isPrimary;
            }
        }
        super.onSetScreen(screen);
    }

    @Override
    public void onResponse(ApiResponse response) {
        super.onResponse(response);

        DoctorsListScreen parentScreen = null;
        for (final BaseScreen screenItem : navigationController.screens) {
            if (screenItem instanceof DoctorsListScreen) {
                parentScreen = (DoctorsListScreen) screenItem;
                // A response URL containing "edit" refreshes the list entry from the payload and
                // shows that list screen 100 ms later; any other response, including one with no
                // URL, removes the selectedData entry from the list.
                if (response.getUrl() != null && response.getUrl().contains("edit")) {
                    parentScreen.refreshProvider(response.payload);
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.screenController.showScreen(true, false, screenItem.screen.name);
                        }
                    }, 100);
                } else {
                    parentScreen.removeProvider(selectedData);
                }
                break;
            }
        }
    }

    @Override
    public ApiRequest buildRequest() {
        ApiRequest request = super.buildRequest();
        // The specialty record id is sent only when a taxonomy code is submitted and the provider
        // has at least one specialty.
        if (request.params.containsKey("provider_specialties.0.provider_taxonomy_cd")) {
            if (provider.specialities != null && provider.specialities.size() > 0)
                request.params.put("provider_specialties.0.provider_specialty_id", provider.primarySpecialityID);
        }
        if (provider.phoneNumberID != null && !provider.phoneNumberID.isEmpty())
            request.params.put("phone_faxes.0.party_phone_fax_id", provider.phoneNumberID);
        // The fax record id is added only when a non-empty fax number is submitted and a fax id is
        // known; the phone id above needs only a known id.
        if (request.params.get("phone_faxes.1.phone_number") != null
                && !((String) request.params.get("phone_faxes.1.phone_number")).isEmpty())
            if (provider.faxNumberID != null && !provider.faxNumberID.isEmpty())
                request.params.put("phone_faxes.1.party_phone_fax_id", provider.faxNumberID);
        return request;
    }
}
