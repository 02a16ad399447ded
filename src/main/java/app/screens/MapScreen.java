/*
 * Adds pharmacies to the list screen. prepareScreen converts the server's JSON array into Pharmacy
 * objects inside the screen data, and resetRows turns this class's pharmacy list into the
 * inherited list rows. Lifecycle and API callbacks are forwarded to empty hook methods, so
 * subclasses can react without overriding the base methods. A pick is sent by copying selectedData
 * into extras and performing the screen's action.
 */
package app.screens;

import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.RestResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;
import java.util.HashMap;

import app.event.AppEvent;
import app.event.EventSource;
import app.list.ListItem;

import org.json.JSONArray;

/**
 * A pharmacy list that a subclass can also show on a map. The pharmacies are the rows: each one is
 * shown as a list row with its store name and address. The footer carries the help text and the
 * "add manually" button; a pharmacy picked on the map is submitted with the screen's action.
 */
public abstract class MapScreen extends ListScreen {

    /** The pharmacies shown as rows. */
    ArrayList<Pharmacy> rowItems = new ArrayList<>();

    /** The values of the picked pharmacy, sent with the screen's action by submitSelection. */
    HashMap<String, Object> selectedData = new HashMap<>();

    /**
     * The server sends the pharmacies as JSON under "pharmacies_list_data"; the subclass reads them
     * there as Pharmacy objects (PharmacyParser), so they are read before the screen is built.
     */
    @Override
    public void prepareScreen(Screen s) {
        super.prepareScreen(s);
        Object list = s.data.get("pharmacies_list_data");
        // Entries that are not objects, or that the parser rejects, are skipped. The JSON value is
        // then replaced by the typed list. A value that is not a JSONArray, because it is absent
        // or already converted, is left as it is.
        if (list instanceof JSONArray) {
            ArrayList<Pharmacy> pharmacies = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) list).length(); i++) {
                Pharmacy pharmacy = ((JSONArray) list).optJSONObject(i) == null ? null
                        : PharmacyParser.INSTANCE.fromJsonOrNull(((JSONArray) list).optJSONObject(i));
                if (pharmacy != null) pharmacies.add(pharmacy);
            }
            s.data.put("pharmacies_list_data", pharmacies);
        }
    }

    /** The footer's add button runs the action of the screen's "manualPharmacy" field. */
    @Override
    public void onAddClicked() {
        // Nothing happens when the screen has no field of that name; when it has one, the field is
        // passed along with its action.
        FormField field = screen.fieldForFieldName("manualPharmacy");
        if (field != null) {
            performAction(field.action, field);
        }
    }

    /** Whether more pharmacies are there than the rows already shown. */
    public boolean hasPharmacies() {
        // Compares the pharmacy count with the list screen's visibleCount, e.g. 12 pharmacies and
        // 10 visible rows gives true, so hasMoreResults reports more to show.
        return rowItems.size() > visibleCount;
    }

    @Override
    public boolean hasMoreResults() {
        return hasPharmacies();
    }

    /** Rebuilds the list rows from the pharmacies. */
    public void resetRows() {
        // super.rowItems is the list screen's row list, separate from this class's pharmacy list
        // of the same name. Each pharmacy becomes one row built from its store name, address and
        // raw data, with this screen passed as the last argument.
        super.rowItems.clear();
        for (Pharmacy pharmacy : rowItems) {
            super.rowItems.add(new ListItem(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this));
        }
    }

    /** Runs the screen's action with the picked pharmacy's values as the request's parameters. */
    public void submitSelection() {
        // extras is cleared first so that values left from an earlier action are not sent along.
        // The action then runs without a field.
        extras.clear();
        extras.putAll(selectedData);
        performAction(screen.action, null);
    }

    /** The text above the add button of the footer. */
    public String getHelpText() {
        return "";
    }

    /** The title of the footer's add button. */
    public String getAddLabel() {
        return "";
    }

    @Override
    public String getHeaderText() {
        return getHelpText();
    }

    @Override
    public String getAddButtonTitle() {
        return getAddLabel();
    }

    /** Shows or hides the footer; it is shown by default. */
    public void updateFooter() {
        if (footerView != null) {
            // This only ever shows the footer; a subclass that needs it hidden overrides the
            // method.
            footerView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /** The screen is about to be shown. */
    public void onStart() {
        updateFooter();
    }

    /** The screen is covered by another one. */
    public void onHide() {
    }

    /** The screen is taken off the navigation stack. */
    public void onHideAndDetach() {
    }

    /** Back was pressed; true when the screen handled it. */
    public boolean handleBack() {
        return false;
    }

    /** The app state was loaded again while this screen is shown. */
    public void onLoadState(AppEvent event, HashMap<EventSource, Object> data) {
    }

    /** The submitted selection was saved by the server. */
    public void onSaveRequest(RestResponse response) {
    }

    /** The request of the selection failed: the error is shown. */
    public void onDetach(ApiError error) {
        // Calls the base error handling, which onApiError reaches only through this hook; an
        // override that does not call through means the base handling never sees the error.
        super.onApiError(error);
    }

    /** The screen's layout changed. */
    public void onLayoutChanged() {
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
    }

    @Override
    public void onWillAppear() {
        super.onWillAppear();
        onStart();
    }

    @Override
    public void onWillDisappear() {
        super.onWillDisappear();
        onHide();
    }

    @Override
    public void onRemoved() {
        // The hook runs before the base removal.
        onHideAndDetach();
        super.onRemoved();
    }

    @Override
    public void onActivityChanged(AppEvent event, HashMap<EventSource, Object> data) {
        super.onActivityChanged(event, data);
        onLoadState(event, data);
    }

    @Override
    public void onApiResponse(ApiResponse response) {
        // Only REST responses reach onSaveRequest, and they reach it before the base handling.
        if (response instanceof RestResponse) {
            onSaveRequest((RestResponse) response);
        }
        super.onApiResponse(response);
    }

    @Override
    public void onApiError(ApiError error) {
        onDetach(error);
    }

    @Override
    public void onLayoutRefresh() {
        super.onLayoutRefresh();
        onLayoutChanged();
    }
}
