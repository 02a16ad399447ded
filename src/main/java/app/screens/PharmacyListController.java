/*
 * Shows the member's saved pharmacies from the pharmacies array inside the screen's screen_data
 * object. buildRowItems parses listData into the pharmacies field and rebuilds rowItems from it,
 * and hasMoreResults compares that list with visibleCount. removePharmacy reloads listData, drops
 * the pharmacy matching the given data, rebuilds the rows and reloads the screen. parsePharmacy
 * maps one JSON object to a Pharmacy, formatting its address and phone and fax numbers; the add
 * button pushes the PharmacyAddSearch screen.
 */
package app.screens;

import android.content.Context;

import app.attachment.AddressFormatter;
import app.attachment.AppUtils;
import app.list.ListItem;
import app.screen.BaseScreen;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyListController extends ListScreen {
	/**
	 * Filled by parsePharmacies and read by removePharmacy and hasMoreResults.
	 */
	private ArrayList<Pharmacy> pharmacies = new ArrayList<>();

	public static Pharmacy parsePharmacy(Context context, JSONObject data) {
		var pharmacy = new Pharmacy();
		pharmacy.rawData = data;
		pharmacy.storeName = data.optString("pharmacy_nm");
		JSONObject address = data.optJSONObject("address");
		if (address != null) {
			pharmacy.addressLine1 = address.optString("address_line1");
			pharmacy.addressLine2 = address.optString("address_line2");
			pharmacy.city = address.optString("city");
			pharmacy.state = address.optString("state_province");
			pharmacy.zip = address.optString("postal");
			pharmacy.stateName = address.optString("state_name");
			// Address strings are formatted only when at least one of these parts is non-empty;
			// addressLine2 alone does not count.
			if (!pharmacy.addressLine1.isEmpty() || !pharmacy.city.isEmpty() || !pharmacy.state.isEmpty() ||
				!pharmacy.zip.isEmpty() || !pharmacy.stateName.isEmpty()) {

				pharmacy.addressStringRaw = AddressFormatter.format(pharmacy, false);
				pharmacy.addressForAccessibilityString = AddressFormatter.format(pharmacy, true);
			}
		}
		// Appended rather than assigned, so the raw formatted text is added to the builder's
		// existing contents.
		pharmacy.addressString.append(pharmacy.addressStringRaw);
		pharmacy.is24hr = data.optString("twenty_four_hour_flg").equals("Y");
		pharmacy.is24hrLabel = data.optString("twenty_four_hour_flg_label");
		pharmacy.isMailOrder = data.optString("mail_order_flg").equals("Y");
		JSONObject phone = data.optJSONObject("work_phone");
		if (phone != null) {
			String area_cd = phone.optString("area_code");
			String phone_nbr = phone.optString("phone_number");
			pharmacy.primaryPhone = area_cd + phone_nbr;
			// Formatting needs a number longer than 4 characters. For area "555" and number
			// "1234567" the result is "(555) 123-4567".
			if (!pharmacy.primaryPhone.isEmpty() && phone_nbr.length() > 4 ) {
				pharmacy.formattedPhoneNumber = "(" + area_cd + ") " + phone_nbr.substring(0, 3) + "-" + phone_nbr.substring(3, phone_nbr.length());
			}
		}
		JSONObject fax = data.optJSONObject("work_fax");
		if (fax != null) {
			String area_cd = fax.optString("area_code");
			String fax_nbr = fax.optString("phone_number");
			String faxNumber = area_cd + fax_nbr;
			// Same rule as the phone number, but the joined fax number is not stored on the
			// pharmacy.
			if (!faxNumber.isEmpty() && fax_nbr.length() > 4 ) {
				pharmacy.formattedFaxNumber = "(" + area_cd + ") " + fax_nbr.substring(0, 3) + "-" + fax_nbr.substring(3, fax_nbr.length());
			}
		}
		pharmacy.erxVendorId = data.optString("erx_vendor_id");
		pharmacy.erxVendorCode = data.optString("erx_vendor_code");
		pharmacy.pharmacy_id = data.optString("pharmacy_id");
		return pharmacy;
	}

	public static void parsePharmacies(Context context, JSONArray data, ArrayList<Pharmacy> result) {
		// The result is cleared before the null check, so null data gives an empty list; entries
		// that are not objects are skipped.
		result.clear();
		if (data == null) return;
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			if (item != null) {
				result.add(parsePharmacy(context, item));
			}
		}
	}

	@Override
	public String getAddButtonTitle() {
		Object title = AppUtils.findValue(screen, "footer_text");
		if (title instanceof String) {
			return (String) title;
		}
		return GardafenSdk.Localizer.localize("Add a Pharmacy");
	}

	@Override
	public JSONArray getScreenListData() {
		// Returns null when screen_data is missing or is not a JSONObject.
		if (screen.data.containsKey("screen_data")) {
			Object object = screen.data.get("screen_data");
			if (object instanceof JSONObject) {
				return ((JSONObject) object).optJSONArray("pharmacies");
			}
		}
		return null;
	}

	@Override
	public String getEmptyTitle(boolean delay) {
		if (screen.name.equals("PharmacyList")) {
			// delay selects the message for no saved pharmacies; otherwise the plain heading is
			// returned.
			if (delay) {
				return GardafenSdk.Localizer.localize("You have no saved pharmacies");
			}
			return GardafenSdk.Localizer.localize("Your pharmacies");
		}
		return super.getEmptyTitle(delay);
	}

	@Override
	public void onAddClicked() {
		String name = "PharmacyAddSearch";
		Screen screen = GardafenSdk.tracker.findScreen(name);
		if (screen == null) return;
		// The new screen gets this controller as its delegate and shares the current request.
		// Nothing happens if the screen is not found.
		screen.delegate = this;
		BaseScreen controller = host.screenFactory.create(screen.osController);
		controller.screen = screen;
		controller.request = request;
		navigationController.push(controller, null);
	}

	@Override
	public void buildRowItems() {
		parsePharmacies(host, listData, pharmacies);
		rowItems.clear();
		for (Pharmacy pharmacy : pharmacies) {
			ListItem item = new ListItem(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this);
			item.is24hr = pharmacy.is24hr;
			item.isMailOrder = pharmacy.isMailOrder;
			if (!GardafenSdk.isInForeground) item.applyAccessibilityLabel(pharmacy);
			rowItems.add(item);
		}
	}

	public void removePharmacy(JSONObject data) {
		// listData is refreshed before the null check. Ids match only when non-empty and ignore
		// case, and either id matching is enough.
		listData = getScreenListData();
		if (data == null) return;
		String erx_vendor_id = data.optString("erx_vendor_id");
		String pharmacy_id = data.optString("pharmacy_id");
		ArrayList<Pharmacy> pharmacies = this.pharmacies;
		for (Pharmacy pharmacy : pharmacies) {
			Boolean erxVendorMatch = !erx_vendor_id.isEmpty() && pharmacy.erxVendorId.equalsIgnoreCase(erx_vendor_id);
			Boolean pharmacyIdMatch = !pharmacy_id.isEmpty() && pharmacy.pharmacy_id.equalsIgnoreCase(pharmacy_id);
			if (erxVendorMatch || pharmacyIdMatch) {
				this.pharmacies.remove(pharmacy);
				rowItems.clear();
				for (Pharmacy item : this.pharmacies) {
					ListItem row = new ListItem(item.storeName, item.addressString, item.rawData, this);
					rowItems.add(row);
				}
				// Only the first match is removed, and the loop breaks at once so it never
				// continues over the list it just changed.
				refreshRowsThen(this::reloadScreen);
				break;
			}
		}
		// The empty message is set whenever the list is empty, whether or not anything was
		// removed.
		if (this.pharmacies.size() == 0) {
			emptyView.setText(getEmptyTitle(true));
		}
	}

	private void reloadScreen() {
		host.screenManager.reload(true, false, screen.name);
	}

	@Override
	public boolean hasMoreResults() {
		return pharmacies.size() > visibleCount;
	}
}
