/*
 * Runs a filter screen that lists expandable filter rows, built from the screen's filter_data
 * array, alongside switch fields, and keeps the chosen filters in a map from filter name to value.
 * onSetScreen restores that map from screen_data.selected_filters, ticks switches whose stored
 * value is "Y" and wires the save and reset buttons. buildRowItems preselects rows from list
 * values held in the map. Saving rebuilds the map from field values and row selections, passes it
 * to the modal delegate when that is a DataCallback, and closes the screen; reset asks for
 * confirmation and passes null instead.
 */
package app.screens;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.SwitchFieldView;

import app.attachment.DataCallback;
import app.attachment.FormFieldView;
import app.attachment.JsonUtil;
import app.ui.rows.ExpandableFilterRow;

import app.items.FilterRowData;
import app.list.ListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class FilterScreen extends ListScreen {

    /**
     * Lets the anonymous callbacks below pass this screen to the delegate.
     */
    private final FilterScreen screen = this;
    /**
     * Values are Strings from form fields, or ArrayList<String> from row selections or from the
     * restored JSON.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<>();
    /**
     * Set only while syncFilterRow loops, so nested calls made by its simulated clicks return at
     * once.
     */
    private boolean updatingFilters = false;

    private void showResetConfirmation() {
        ArrayList<FormField> buttonList = new ArrayList<>();
        FormField btn_return1 = new FormField();
        btn_return1.title = GardafenSdk.localizer.localize("Reset");
        btn_return1.color = this.navigator.getCurrentScreen().currentScreen.barColor;

        // Falls back to purple when the bar colour is empty or white.
        if (btn_return1.color.isEmpty() || btn_return1.color.equals("white")) {
            btn_return1.color = "purple";
        }

        btn_return1.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                // The alert is dismissed first; the delegate is notified and the screen closed
                // only in onDone.
                activity.dismissAlert(true, new MainActivity2.ConfirmCallback() {
                    @Override
                    public void onDone() {

                        if (currentScreen.modalDelegate != null && currentScreen.modalDelegate instanceof DataCallback) {
                            collectSelectedFilters();
                            ((DataCallback) currentScreen.modalDelegate).onFilterSelected(screen, null);
                        }

                        activity.onBackPressed();
                    }
                });

            }
        };

        buttonList.add(btn_return1);

        // Reset is the only extra button; the cancel label comes from the platform's string
        // resources.
        activity.showAlert(GardafenSdk.localizer.localize("Are you sure?"), null, null, context.getResources().getString(android.R.string.cancel), buttonList, false, null);
    }

    private void applyFilters() {
        // Cleared so that entries from an earlier save do not carry over.
        selectedFilters.clear();

        for (String key : views.keySet()) {

            if (views.get(key) instanceof FormFieldView) {

                Object value = ((FormFieldView) views.get(key)).getFieldValue();

                // Only String values other than "N" are kept: a switch reporting "Y" is stored,
                // while "N" and non-string values are dropped.
                if (value != null && value instanceof String && !value.equals("N")) {
                    selectedFilters.put(key, value);
                }
            }
        }

        if (currentScreen.modalDelegate != null && currentScreen.modalDelegate instanceof DataCallback) {
            // Row selections are merged in after the field values, under each row's filter_name.
            collectSelectedFilters();
            ((DataCallback) currentScreen.modalDelegate).onFilterSelected(this, selectedFilters);
        }

        activity.onBackPressed();
    }

    private void collectSelectedFilters() {

        // Merges selected option titles per row; e.g. a row named "size" with "S" and "M" selected
        // and no existing entry stores "size" mapped to ["S","M"].
        for (ListItem li : rowItems) {
            if (li.rawData == null) continue;

            String filterName = li.rawData.optString("filter_name");

            if (filterName.isEmpty()) continue;

            JSONArray options = li.rawData.optJSONArray("filter_options");

            if (options == null) continue;

            // The pair's first element is read as the list of selected option titles.
            Pair pair = ExpandableFilterRow.collectSelected(options, "title");
            ArrayList<String> selected = (ArrayList<String>) pair.first;

            if (selected.size() > 0) {

                // An existing String entry is replaced by a one-element list holding that string;
                // an existing list gets the new titles appended.
                if (selectedFilters.containsKey(filterName)) {

                    Object o = selectedFilters.get(filterName);

                    if (o instanceof String) {
                        ArrayList<String> newSelected = new ArrayList<>();
                        newSelected.add((String) o);
                        selectedFilters.put(filterName, newSelected);
                    } else if (o instanceof ArrayList) {
                        ArrayList<String> oldSelected = (ArrayList<String>) o;

                        for (String s : selected) {
                            oldSelected.add(s);
                        }
                        selectedFilters.put(filterName, oldSelected);
                    }

                } else {
                    selectedFilters.put(filterName, selected);
                }
            }
        }
    }

    @Override
    public JSONArray getScreenListData() {
        // Returns null when screen_data is missing or is not a JSONObject, and buildRowItems then
        // stops early.
        Object o = currentScreen.data.get("screen_data");

        if (o != null && o instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) o;
            return jsonData.optJSONArray("filter_data");
        }

        return null;
    }

    @Override
    public void buildRowItems() {
        // The super call runs first; its rows are then discarded and rebuilt here.
        super.buildRowItems();

        if (listData == null) return;

        rowItems.clear();

        for (int i = 0; i < listData.length(); i++) {

            JSONObject jsonObj = listData.optJSONObject(i);

            if (jsonObj == null) continue;

            // The two "test" arguments are passed as given; the row's content comes from jsonObj.
            FilterRowData li = new FilterRowData("test", "test", jsonObj, this);
            //add filter header
            String filterHeader = jsonObj.optString("filter_header");
            li.headerTitle = filterHeader;

            //select filters
            String filterName = jsonObj.optString("filter_name");

            if (!filterName.isEmpty()) {

                Object o = selectedFilters.get(filterName);

                // Only list values preselect a row; a String stored under the same name leaves the
                // row unselected.
                if (o instanceof ArrayList) {
                    li.selectedFilter = (ArrayList<String>) o;
                }
            }

            rowItems.add(li);
        }
    }

    @Override
    public void onSetScreen(Screen _currentScreen) {

        Object o = _currentScreen.data.get("screen_data");

        if (o != null && o instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) o;

            // Read before the super call, so the map is already filled when the switches are
            // checked below.
            JSONObject selectedFilters = jsonData.optJSONObject("selected_filters");

            if (selectedFilters != null) {

                try {
                    // If conversion throws, the previous map is kept.
                    this.selectedFilters = JsonUtil.toMap(selectedFilters);

                } catch (Exception e) {
                }


                // Removed so that a later call with the same Screen keeps the current map instead
                // of restoring the old selection.
                jsonData.remove("selected_filters");
            }
        }

        for (int i = 0; i < _currentScreen.fields.size(); i++) {
            FormField field = _currentScreen.fields.get(i);

            if (field != null) {

                // The padding is set before the super call, which receives these same field
                // objects.
                if (field.name.equals("featuresHeading")) {
                    field.padding.top = 10f;
                } else if (field.name.equals("filterByHeading")) {
                    field.padding.top = 11f;
                    field.padding.bottom = -16f;
                }
            }
        }

        super.onSetScreen(_currentScreen);

        // Any switch without a stored "Y" is set unchecked, so earlier state is overwritten.
        for (String key : views.keySet()) {
            View view = views.get(key);

            if (view instanceof SwitchFieldView) {
                SwitchFieldView switchView = (SwitchFieldView) view;
                Object o2 = selectedFilters.get(key);
                if (o2 != null && o2 instanceof String && o2.equals("Y")) {
                    switchView.setChecked(true);
                } else {
                    switchView.setChecked(false);
                }
            }
        }


        View view = views.get("saveButton");

        if (view != null && view instanceof FormFieldView) {
            FormField field = ((FormFieldView) view).getField();
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField formField) {
                    applyFilters();
                }
            };

            // The save button's margins are scaled by the default font size; with a size of 16,
            // the top margin shrinks by 520 and the bottom grows by 56.
            ViewGroup.LayoutParams lp = view.getLayoutParams();

            if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;

                mlp.topMargin -= Math.round(32.5f * GardafenSdk.defaultFontSize);
                mlp.bottomMargin += Math.round(3.5f * GardafenSdk.defaultFontSize);
            }
        }

        View view2 = views.get("resetButton");

        if (view2 != null && view2 instanceof FormFieldView) {
            FormField field = ((FormFieldView) view2).getField();
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField formField) {
                    showResetConfirmation();
                }
            };
        }
    }

    @Override
    public void addFilterOptionsToRequest(ApiRequest request) {
        super.addFilterOptionsToRequest(request);

        ArrayList<String> allSelectedValues = new ArrayList<>();

        // Unlike collectSelectedFilters, this reads option "value" entries and flattens every row
        // into one list without filter names.
        for (ListItem li : rowItems) {

            if (li.rawData == null) continue;


            JSONArray options = li.rawData.optJSONArray("filter_options");

            if (options == null) continue;

            Pair pair = ExpandableFilterRow.collectSelected(options, "value");

            allSelectedValues.addAll((Collection) pair.first);
        }

        // Stored under filter_options after the super call, so it replaces any entry the super
        // call put under that key.
        request.params.put("filter_options", allSelectedValues);
    }

    //clicks the option with the given value in every other filter row that offers it
    public void syncFilterRow(String filterRowValue, TextView currentClickedTextView) {

        // Does nothing when there are no filter items, a sync is already running, the value is
        // empty, or no TextView was given.
        if (filterItems.size() > 0 && !updatingFilters && !filterRowValue.isEmpty() && currentClickedTextView != null) {

            updatingFilters = true;

            for (FilterRowData filterData : filterItems) {

                if (filterData.filterRowView != null) {
                    ExpandableFilterRow filterRowView = filterData.filterRowView;

                    if (filterRowView.optionViews.containsKey(filterRowValue)) {

                        TextView tv2 = filterData.filterRowView.headerText;

                        // Rows whose header text equals the given TextView's text are skipped;
                        // every other row that offers the value gets its option clicked.
                        if (tv2 != null && !tv2.getText().toString().equals(currentClickedTextView.getText().toString())) {
                            filterData.filterRowView.optionViews.get(filterRowValue).callOnClick();
                        }
                    }
                }
            }

            // Reset only after the loop, so clicks fired inside it cannot start another sync.
            updatingFilters = false;
        }
    }

}
