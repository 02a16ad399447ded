/*
 * Runs a search field whose option list always starts with a "Current Location" row; picking that
 * row starts location access, and the received fix is reverse geocoded to fill the field.
 * onQueryChanged rebuilds the shared options list through addCurrentLocationOption. selectOption
 * either starts location access (row 0) or records the chosen value. When access is granted,
 * checkPermission and onLocationReceived lead to reverseGeocodeLocation, which does the Geocoder
 * lookup on a background thread and posts every view update back through the host's handler.
 * Country fields match the resolved country code and state or province fields match the resolved
 * state. The displayed text can carry a localized current_location suffix, which
 * isValidSearchValue and collectFormData strip before comparing or sending.
 */
package app.screens;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import app.attachment.AppFonts;
import app.attachment.TdLog;
import app.attachment.AppUtils;
import app.attachment.TypefaceSpan;
import app.event.AppEvent;
import app.event.EventSource;
import app.screen.BaseScreen;
import app.screen.SearchFieldController;
import app.thread.ThreadHelper;
import app.util.LocationUtils;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import res.DrawableRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationSearchController extends SearchFieldController {
    /**
     * Both runnables are handed to locationHelper and also posted from the geocoder thread. The
     * failure one clears the field and stops the spinner; the success one only shows the spinner.
     */
    private Runnable onLocationFailure;
	private Runnable onLocationSuccess;

    {
		// Set in an instance initializer so the method references are bound before any location
		// callback can fire. The same instances are reused for every request.
		onLocationFailure = this::clearCurrentLocation;
		onLocationSuccess = this::cancelLocationPrompt;
    }

	private void styleSearchField(View view) {
		if (!(view instanceof FormFieldView)) return;
		FormFieldView fieldView = (FormFieldView)view;
		// The icon size follows the SDK's default font size, e.g. 16 * 11.5 = 184, rounded to an
		// int.
		int size = Math.round(GardafenSdk.defaultFontSize * 11.5f);
		fieldView.setLeftIconTint(DrawableRes.location_icon, size, 0);
	}

	/**
	 * Fills options with the current-location row at index 0, then every search item whose text
	 * contains the query, ignoring case. The suffix is stripped from the query first, e.g. "Ohio"
	 * plus the suffix becomes "Ohio".
	 */
	private void addCurrentLocationOption(String query, ArrayList<JSONObject> jsonObjects) {
		String location = GardafenSdk.Localizer.localize("current_location");
		query = query.replace(" " + location, "");
		String current = GardafenSdk.Localizer.localize("Current Location");
        // An empty query makes contains("") true for every item, so the whole list is shown when
        // the query is the current-location label or location is off.
        if (query.equals(current) || !activity.locationEnabled) {
            query = "";
        }
		JSONObject option = new JSONObject();
		try {
			option.put("text", GardafenSdk.Localizer.localize("Current Location"));
			option.put("value", GardafenSdk.Localizer.localize("Current Location"));
			// Inserted at the front before the filtered items; selectOption treats position 0 as
			// this row.
			options.add(0, option);
		} catch (Exception ignored) {
		}
		for (JSONObject item : jsonObjects) {
			if (item.optString("text").toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
				options.add(item);
			}
		}
		// Drops later items whose text equals the localized label, so the label appears as the
		// first row rather than again further down.
		if (options.size() > 1) {
			for (int i = 1; i < options.size(); i++) {
				if (options.get(i).optString("text").equals(GardafenSdk.Localizer.localize("Current Location"))) {
					options.remove(i);
				}
			}
		}
	}

	/**
	 * Shows the name in bold followed by the light italic suffix. For "Ohio", length is 4, so 0..4
	 * is bold and the space plus suffix from 4 to the end is italic.
	 */
	private void setCurrentLocationText(FormFieldView formFieldView, String location) {
		var span = new SpannableStringBuilder(location);
		int length = span.length();
		span.append(" ").append(GardafenSdk.Localizer.localize("current_location"));
		span.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().inBold().getTypeface()), 0, length, 0);
		span.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().inLight().inItalics().getTypeface()), length, span.length(), 0);
		// The controller's own field goes through its inherited setDecoratedText, while any other
		// field view is set directly.
		if (formFieldView == searchField) {
			setDecoratedText(span);
		} else {
			formFieldView.setDecoratedText(span);
		}
	}

	/**
	 * Returns null when the view is null or its search_data value is not a JSONArray, so callers
	 * must check.
	 */
	private JSONArray getSearchData(FormFieldView formFieldView) {
		if (formFieldView == null) return null;
		Object value = AppUtils.findFieldValue(formFieldView.getField(), "search_data");
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		return null;
	}

	private void hideCloseButton(FormFieldView formFieldView) {
		View close = formFieldView.getCloseButton();
		if (close != null) {
			close.setVisibility(View.GONE);
		}
	}

	/**
	 * Failure path: removes any extra current-location rows, empties the text and stops the
	 * spinner.
	 */
	private void clearCurrentLocation() {
		TdLog.info(this, " running clearCurrentLocationInputAction ");
		if (options.size() > 1) {
			for (int i = 1; i < options.size(); i++) {
				if (options.get(i).optString("text").equals(GardafenSdk.Localizer.localize("Current Location"))) {
					options.remove(i);
				}
			}
		}
		setFieldText("");
		searchField.hideLoading();
		hideCloseButton(searchField);
	}

	/**
	 * Success path only shows the spinner; the text is filled later by the geocoding result.
	 */
	private void cancelLocationPrompt() {
		searchField.showLoading();
		hideCloseButton(searchField);
	}

	private void requestCurrentLocation(BaseScreen screen) {
		// The label is set before the permission check so that isCurrentLocationInput still holds
		// when the geocoding result arrives.
		setFieldText(GardafenSdk.Localizer.localize("Current Location"));
		host.locationHelper.checkPermission(screen, onLocationSuccess, null, onLocationFailure);
	}

	private void reverseGeocodeLocation(Location location) {
		searchField.getLeftIcon().setAdjustViewBounds(false);
		// The Geocoder call blocks, so it runs on its own named thread; every view change is
		// posted to the host's handler.
		ThreadHelper.NamedThreads.newThread(new Runnable() {
			@Override
			public void run() {
				// Tracking is off during the lookup and turned back on in every failure branch and
				// after applying a result. An empty result or missing search data is handled as a
				// failure.
				GardafenSdk.isTrackingEnabled = false;
				// If the user has typed other text in the meantime, the lookup is skipped and only
				// the spinner and close button are reset.
				if (isCurrentLocationInput()) {
					Geocoder geocoder = new Geocoder(host);
					if (Geocoder.isPresent())  {
						TdLog.info(this, " Geocoder is present");
						try {
							// Up to 10 addresses are requested, but only the first one is used.
							List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10);
							TdLog.info(this, " Geocoder returned " + addressList + " addresses");
							JSONArray options = getSearchData(searchField);
							if (addressList != null && addressList.size() != 0 && options != null) {
								String addressState = addressList.get(0).getAdminArea();
								TdLog.info(this, " Geocoder, resolved state: " + addressState);
								host.getHandler().post(() -> applyResolvedAddress(addressList, options, addressState));
							} else {
								GardafenSdk.isTrackingEnabled = true;
								host.getHandler().post(onLocationFailure);
							}
						} catch (IOException e) {
							TdLog.error(this, " CurrentLocationGeocoder error: " + e.getMessage());
							GardafenSdk.isTrackingEnabled = true;
							host.getHandler().post(onLocationFailure);
						}
					} else {
						GardafenSdk.isTrackingEnabled = true;
						host.getHandler().post(onLocationFailure);
					}
				} else {
					GardafenSdk.isTrackingEnabled = true;
					host.getHandler().post(() -> {
						searchField.hideLoading();
						hideCloseButton(searchField);
					});
				}
			}

			// A country field matches the country code to an option value ignoring case, and "US"
			// also matches "USA". A state or province field matches the admin area to an option
			// text. The first match wins; e.g. code "us" with value "USA" selects that option.
			private void applyResolvedAddress(List addressList, JSONArray options, String addressState) {
				boolean isCountryField = searchField.getField().name.equals("country_cd");
				String address = "";
				String selectedValue = "";
				if (isCountryField) {
					String addressCountry = ((Address)addressList.get(0)).getCountryName();
					String countryCode = ((Address)addressList.get(0)).getCountryCode();
					TdLog.info(this, " Geocoder, resolved country: " + addressCountry);
					for (int i = 0; i < options.length(); i++) {
						JSONObject option = options.optJSONObject(i);
						if (option != null) {
							String text = option.optString("text");
							String value = option.optString("value");
							if (countryCode != null && !value.isEmpty() &&
								((countryCode.equalsIgnoreCase(value)) || (countryCode.equalsIgnoreCase("US") && value.equalsIgnoreCase("USA")))) {
								TdLog.info(this, " Geocoder, found matching country: " + text + " - " + value);
								address = text;
								selectedValue = value;
								break;
							}
						}
					}
				} else if (searchField.getField().name.equals("state") || searchField.getField().name.equals("province")) {
					for (int i = 0; i < options.length(); i++) {
						JSONObject option = options.optJSONObject(i);
						if (option != null) {
							String text = option.optString("text");
							if (addressState != null && !text.isEmpty() && addressState.equalsIgnoreCase(text)) {
								String value = option.optString("value");
								TdLog.info(this, " Geocoder, found matching state/province: " + text + " - " + value);
								address = text;
								selectedValue = value;
								break;
							}
						}
					}
				}
				// If nothing matched, the field text is left alone, but the spinner and close
				// button are still reset below.
				if (!address.isEmpty()) {
					// onFieldChanged runs only when the matched value differs from the stored one,
					// so an unchanged value does not fire it again.
					boolean fieldValueExists = searchField.getFieldValue().equals(selectedValue);
					setCurrentLocationText(searchField, address);
					if (!fieldValueExists) onFieldChanged(screen);
					if (isCountryField) {
						// also fill the first state field whose options contain the resolved state
						FormFieldView findViewByName = null;
						// Takes the first key containing "state" in the map's iteration order
						// whose view is a FormFieldView.
						for (String key : views.keySet()) {
							if (!key.contains("state")) continue;
							View result = views.get(key);
							if (result instanceof FormFieldView) {
								findViewByName = (FormFieldView) result;
								break;
							}
						}
						if (findViewByName != null) {
							JSONArray data = getSearchData(findViewByName);
							if (data != null) {
								for (int i = 0; i < data.length(); i++) {
									JSONObject item = data.optJSONObject(i);
									if (item != null) {
										String text = item.optString("text");
										if (addressState != null && !text.isEmpty() && addressState.equalsIgnoreCase(text)) {
											TdLog.info(this, " Geocoder, found matching state/province for state field: " + address + " - " + selectedValue);
											// Only the decorated text of that state field is set
											// here; its stored value is not changed.
											setCurrentLocationText(findViewByName, addressState);
											break;
										}
									}
								}
							}
						}
					}
				}
				hideCloseButton(searchField);
				searchField.hideLoading();
				GardafenSdk.isTrackingEnabled = true;
			}
		}, "ConsultSearchViewController_runCurrentLocationGeocoder").start();
	}

	/**
	 * Returns true when the text is empty or contains the localized label, ignoring case. The
	 * empty case means a cleared field still accepts a geocoding result.
	 */
	private boolean isCurrentLocationInput() {
		String fieldTextLowercase = searchField.getText().toLowerCase();
		if (!searchField.getText().isEmpty() && !fieldTextLowercase.contains(GardafenSdk.Localizer.localize("Current Location").toLowerCase())) {
			return false;
		}
		return true;
	}

	/**
	 * Strips the suffix, then compares the text with each search_data entry of the controller's
	 * own search field, ignoring case. getJSONObject and getString throw JSONException on entries
	 * without text, which submitField treats as invalid.
	 */
	private boolean isValidSearchValue(FormFieldView formFieldView) throws JSONException {
		JSONArray searchData = getSearchData(searchField);
		String fieldText = formFieldView.getText().replace(" " + GardafenSdk.Localizer.localize("current_location"), "");
		boolean isValid = false;
		for (int i = 0; i < searchData.length(); i++) {
			if (searchData.getJSONObject(i).getString("text").equalsIgnoreCase(fieldText)) {
				isValid = true;
				break;
			}
		}
		return isValid;
	}

	@Override
	public void onStart(AppEvent appEvent, HashMap<EventSource, Object> args) {
		super.onStart(appEvent, args);
		boolean searchFieldValueExists = searchField.getFieldValue() != null && !searchField.getFieldValue().isEmpty();
		TdLog.info(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);
		// Location is requested only when the field has no stored value, so a prefilled value is
		// not replaced.
		if (!searchFieldValueExists) {
			host.locationHelper.requestPermission(() -> requestCurrentLocation(this),
					  null);
		}
	}

	@Override
	public void submitField(FieldAction fieldAction, FormField field) {
		// An empty value, or one equal to the current-location label, is submitted without
		// validation. Any other value must match an option's text.
		if (field != null && (searchField.getFieldValue() == null || searchField.getFieldValue().isEmpty() ||
			searchField.getFieldValue().equals(GardafenSdk.Localizer.localize("Current Location")))) {
			super.submitWithoutValidation(field);
			return;
		}
		var valid = false;
		try {
			valid = isValidSearchValue(searchField);
		} catch (JSONException e) {
		}
		// A JSONException leaves valid false, so the localized invalid-field error is shown.
		if (valid) {
			super.submitField(fieldAction, field);
		} else {
			String error = GardafenSdk.Localizer.localize("%s field is invalid", searchField.getField().title);
			host.showError(error);
		}
	}

	@Override
	public void selectOption(int position) {
		// Position 0 is the current-location row added by addCurrentLocationOption.
		if (position == 0) {
			host.locationHelper.requestLocationAccess(onLocationFailure, this);
		} else {
			HashMap<String,Object> selectedOptions = new HashMap<>();
			// The selection is stored as a one-entry object mapping the field name to the option's
			// value.
			selectedOptions.put(searchField.getField().name, options.get(position).optString("value"));
			selectedOption = new JSONObject(selectedOptions);
			setFieldText(options.get(position).optString("text"));
		}
		hideKeyboard();
		// An empty query rebuilds the full option list, with the current-location row first.
		onQueryChanged("");
		showResults();
	}

	@Override
	public void onQueryChanged(String query) {
		// Cleared on every call, so the list never keeps stale results between queries.
		options.clear();
		var jsonObjects = new ArrayList<JSONObject>();
		JSONArray searchData = getSearchData(searchField);
		if (searchData != null) {
			for (int i = 0; i < searchData.length(); i++) {
				jsonObjects.add(searchData.optJSONObject(i));
			}
		}
		addCurrentLocationOption(query, jsonObjects);
		adapter.notifyDataSetChanged();
		super.onQueryChanged(query);
	}

	@Override
	public void bindScreen(Screen screen) {
		super.bindScreen(screen);
		styleSearchField(searchField);
	}

	@Override
	public void selectSearchOption(FormField field) {
		// For fields flagged TDFieldOptionSearch, the text of the option whose value equals the
		// default is shown. A missing match or a non-string default leaves the text unchanged, and
		// the superclass is not called.
		if (field.params.contains("TDFieldOptionSearch")) {
			Object object = field.view;
			if (object instanceof FormFieldView) {
				FormFieldView formFieldView = (FormFieldView)object;
				Object value = getDefaultValue(field.name, screen.name);
				JSONArray searchData = getSearchData(formFieldView);
				if (value instanceof String && searchData != null) {
					for (int i = 0; i < searchData.length(); i++) {
						JSONObject option = searchData.optJSONObject(i);
						if (option != null) {
							String jsonObject = option.optString("value");
							if (!jsonObject.isEmpty() && jsonObject.equals(value)) {
								setFieldText(option.optString("text"));
								return;
							}
						}
					}
					return;
				}
				return;
			}
		}
		super.selectSearchOption(field);
	}

	@Override
	public ApiRequest collectFormData() {
		ApiRequest result = super.collectFormData();
		for (String key : views.keySet()) {
			View view = views.get(key);
			if (view instanceof FormFieldView) {
				FormFieldView formFieldView = (FormFieldView)view;
				if (formFieldView.getField().params.contains("TDFieldOptionSearch")) {
					// Reads and writes result, the request that is sent, so the suffix removal is
					// sent.
					Object object = result.params.get(formFieldView.getField().name);
					if (object instanceof String) {
						result.params.put(formFieldView.getField().name, ((String)object).replace(" " + GardafenSdk.Localizer.localize("current_location"), ""));
					}
				}
			}
		}
		return result;
	}

	@Override
	public void applyFieldDefaults(List<FormField> fields) {
		super.applyFieldDefaults(fields);
		for (var field : fields) {
			Object object = field.view;
			if (field.params.contains("TDFieldOptionSearch") && object instanceof FormFieldView) {
				// Styling is queued on the host's handler, so it runs after
				// super.applyFieldDefaults and this loop have returned.
				host.getHandler().post(() -> attachFieldFromParams(field));
			}
		}
	}

	@Override
	public void onLocationPermissionDenied() {
		super.onLocationPermissionDenied();
		TdLog.error(this, " location permissions DENIED");
		// A denial goes through the same reset as a failed lookup.
		onLocationFailure.run();
	}

	@Override
	public void onLocationPermissionGranted() {
		TdLog.info(this, " location permission granted");
		host.locationHelper.checkPermission(this, onLocationSuccess, null, onLocationFailure);
	}

	@Override
	public void onLocationReceived(Location location) {
		super.onLocationReceived(location);
		TdLog.info(this, " onLocationReceived: " + location);
		// The spinner is shown before the background lookup; every branch of
		// reverseGeocodeLocation hides it again.
		searchField.showLoading();
		hideCloseButton(searchField);
		reverseGeocodeLocation(location);
		LocationUtils.saveLocation(super.request, location);
	}

	private void attachFieldFromParams(FormField field) {
		styleSearchField(field.view);
	}

	@Override
	public String getOptionText(int position) {
		return options.get(position).optString("text");
	}

}
