/*
 * Shows a provider list narrowed by a free-text search field and ranked by a set of selected
 * filters, with a tappable filter summary and an empty-state message. onSetScreen builds the extra
 * views and then triggers the first refresh, either directly or through applyPreselectedFilters.
 * Later refreshes come from each search edit and from onFilterSelected. Each refreshProviderList
 * call reloads the list from getScreenListData, drops entries whose searchable term misses the
 * query, scores the rest against selectedFilters, orders them with orderProvidersByRank and
 * rewrites listData before rebuilding the rows. selectedFilters is shared by ranking and
 * updateFilterSummary, and the filter field's action data is kept in step with it.
 */
package app.screens;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import app.attachment.AppFonts;
import app.attachment.TypefaceSpan;
import app.attachment.DataCallback;
import app.attachment.FormFieldView;
import app.attachment.JsonUtil;

import app.screen.BaseScreen;

import res.ColorRes;
import res.DimenRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a list of providers and the ability to select filters
 */
public final class ProviderSearchScreen extends ProviderListViewController implements DataCallback {
    /**
     * Field behind the filter_providers_link view. Its action runs when the summary is tapped, and
     * its action data carries the current selection under selected_filters, or is null when
     * nothing is selected.
     */
    private FormField filterField;
    private TextView filterSummaryView;
    private TextView emptyStateView;
    private EditText searchEditText;
    /**
     * Maps each filter key to either an ArrayList of strings (match any listed value) or a String,
     * of which only "Y" has an effect. Starting empty means the first plain refresh shows every
     * provider.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<>();
    /**
     * Per filter key, optional text, singular and plural labels; only updateFilterSummary reads
     * them.
     */
    private JSONObject filterDisplayData;

    @Override
    public void onSetScreen(Screen s) {
        super.onSetScreen(s);

        View filterView = views.get("filter_providers_link");
        if (filterView != null && filterView instanceof FormFieldView) {
            filterField = ((FormFieldView) filterView).getField();
            if (filterField != null) {
                if (filterField.action != null) {
                    // Clearing the action data here means the filter action carries no selection
                    // until onFilterSelected or applyPreselectedFilters fills it.
                    filterField.action.data = null;
                }
            }
        }

        View searchView = views.get("search_field");
        // This check is against the SDK's FormFieldView, not the app.attachment one used for the
        // filter link above.
        if (searchView != null && searchView instanceof com.gardafen.members.sdk.views.FormFieldView) {
            searchEditText = ((com.gardafen.members.sdk.views.FormFieldView) searchView).getEditText();
            if (searchEditText != null) {
                searchEditText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Every edit re-runs the whole refresh, so providers of equal rank are
                        // reshuffled on each keystroke.
                        refreshProviderList();
                    }
                });
            }

            configureSearchField();
        }

        filterSummaryView = new TextView(context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = textParams.rightMargin = context.getResources().getDimensionPixelSize(DimenRes.screenMargin);
        filterSummaryView.setLayoutParams(textParams);
        FontUtils.setFont(filterSummaryView, AppFonts.fieldBodyFont());
        filterSummaryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the summary runs the same action as the filter link, if one exists.
                if (filterField != null && filterField.action != null) {
                    performAction(filterField.action, null);
                }
            }
        });

        // The summary is inserted just after the search view. When the search view is absent or
        // not a child of contentLayout, indexOfChild leaves -1 and the summary goes to the top at
        // index 0.
        int searchIndex = -1;
        // Margins scale with the SDK default font size; a size of 16 gives a 96 px top margin and
        // an 80 px bottom margin.
        if (searchView != null) {
            ((ViewGroup.MarginLayoutParams) searchView.getLayoutParams()).topMargin = Math.round(GardafenSdk.defaultFontSize * 6);
            ((ViewGroup.MarginLayoutParams) searchView.getLayoutParams()).bottomMargin = Math.round(GardafenSdk.defaultFontSize * 5);
            searchIndex = contentLayout.indexOfChild(searchView);
        }
        contentLayout.addView(filterSummaryView, searchIndex == -1 ? 0 : searchIndex + 1);

        Object data = s.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) data;
            // Stays null when screen_data is not a JSONObject or has no such object, and
            // updateFilterSummary then falls back to listing raw values.
            filterDisplayData = jsonData.optJSONObject("filter_display_data");
        }

        emptyStateView = new TextView(context);
        emptyStateView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a default font size of 16 this is a 1200 px top margin.
        linearParams.topMargin = Math.round(GardafenSdk.defaultFontSize * 75);
        emptyStateView.setLayoutParams(linearParams);
        emptyStateView.setTextColor(context.getResources().getColor(ColorRes.textSecondary));
        FontUtils.setFont(emptyStateView, AppFonts.fieldBodyFont());
        emptyStateView.setText(GardafenSdk.analytics.localize("No available providers found.\nTry changing your search term or filters."));
        // Hidden until refreshProviderList ends with no providers. It must exist before the first
        // refresh below, which sets its visibility.
        emptyStateView.setVisibility(View.GONE);
        contentLayout.addView(emptyStateView);

        // Both branches end in one refreshProviderList call, because applyPreselectedFilters
        // refreshes by itself.
        if (data != null && data instanceof JSONObject && ((JSONObject) data).has("preselected_filters_dict")) {
            applyPreselectedFilters((JSONObject) data);
        } else {
            refreshProviderList();
        }
    }

    @Override
    public void onFilterSelected(BaseScreen filterScreen, HashMap filters) {
        // Selections coming from any other screen are ignored.
        if (filterScreen != null && filterScreen.screen.name.equals("ConsultationBhNewProviderFilter")) {
            // A null map is replaced with an empty one, so the later size checks and the summary
            // never see null.
            selectedFilters = filters != null ? filters : new HashMap<String, Object>();
            if (filterField != null && filterField.action != null) {
                // An empty selection clears the action data rather than storing an empty
                // selected_filters.
                if (filters == null || filters.isEmpty()) {
                    filterField.action.data = null;
                } else {
                    try {
                        filterField.action.data = new JSONObject();
                        filterField.action.data.put("selected_filters", JsonUtil.wrapJson(filters));
                    } catch (Exception e) {
                        // something may have gone wrong wrapping(each) filter
                    }
                }
                // The summary is redrawn only when the filter field and its action exist; the list
                // is refreshed either way.
                updateFilterSummary();
            }

            refreshProviderList();
        }
    }

    @Override
    public void configureSearchField() {
        if (searchEditText != null) {
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    /**
     * Turns the preselected_filters_dict in screen data into selectedFilters, mirrors it into the
     * filter action, updates the summary and refreshes.
     */
    private void applyPreselectedFilters(JSONObject data) {
        if (data != null) {
            JSONObject jsonFilters = data.optJSONObject("preselected_filters_dict");

            // Convert JSON arrays to string lists
            HashMap<String, Object> preselectedFilters = new HashMap<String, Object>();
            Iterator<String> iter = jsonFilters.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object obj = jsonFilters.get(key);
                    if (obj instanceof JSONArray) {
                        JSONArray arr = (JSONArray) obj;
                        // Empty arrays are dropped, so a key holding [] is not a selection and
                        // does not narrow the list.
                        if (arr.length() > 0) {
                            ArrayList<String> selection = new ArrayList<String>();
                            for (int i = 0; i < arr.length(); i++) {
                                selection.add(arr.getString(i));
                            }
                            preselectedFilters.put(key, selection);
                        }
                    } else {
                        // Non-array values are kept as they are; refreshProviderList acts on them
                        // only when the value is the string "Y".
                        preselectedFilters.put(key, obj);
                    }
                } catch (JSONException e) {
                    // A key whose value cannot be read is skipped, and the other keys still apply.
                    e.printStackTrace();
                }
                // Each key is removed from the dict as it is read, and then the dict itself is
                // removed from data. A later onSetScreen with the same data therefore takes the
                // plain refresh path instead of reapplying these filters.
                iter.remove();
            }
            data.remove("preselected_filters_dict");

            selectedFilters = preselectedFilters;

            if (filterField != null && filterField.action != null) {
                if(!preselectedFilters.isEmpty()) {
                    try {
                        filterField.action.data = new JSONObject();
                        filterField.action.data.put("selected_filters", JsonUtil.wrapJson(preselectedFilters));
                    } catch (Exception e) {
                        // something may have gone wrong wrapping(each) filter
                    }
                } else {
                    filterField.action.data = null;
                }

                updateFilterSummary();
            }

            refreshProviderList();
        }
    }

    /**
     * Moves psychiatrists to the end while keeping both groups in order, so [A, P1, B, P2] becomes
     * [A, B, P1, P2]. Entries are matched by identity, since ProviderEntry does not override
     * equals.
     */
    private List<ProviderEntry> sortPsychiatristsLast(List<ProviderEntry> providers) {
        List<ProviderEntry> newProviders = new ArrayList<>(providers);
        for (ProviderEntry provider : providers) {
            Object isPsychiatrist = getFilterableValue(provider.getData(), "is_psychiatrist");
            if (isPsychiatrist instanceof Boolean && (Boolean) isPsychiatrist) {
                newProviders.remove(provider);
                newProviders.add(provider);
            }
        }
        return newProviders;
    }

    /**
     * Same move-to-end pass for providers flagged not_accepting_new_patients. It returns a new
     * list and leaves the input untouched.
     */
    private ArrayList<ProviderEntry> sortNotAcceptingLast(List<ProviderEntry> providers) {
        ArrayList<ProviderEntry> newProviders = new ArrayList<>(providers);
        for (ProviderEntry provider : providers) {
            Object notAccepting = getFilterableValue(provider.getData(), "not_accepting_new_patients");
            if (notAccepting instanceof Boolean && (Boolean) notAccepting) {
                newProviders.remove(provider);
                newProviders.add(provider);
            }
        }
        return newProviders;
    }

    /**
     * Orders providers from highest rank to lowest. Within a rank the order is random with
     * psychiatrists moved last, and then any not-accepting providers go to the very end of the
     * whole list. Only ranks from 1 up to the highest are collected, so entries of rank 0 are left
     * out, and if no entry ranks above 0 the result is empty.
     */
    private ArrayList<ProviderEntry> orderProvidersByRank(List<ProviderEntry> allProviders) {
        ArrayList<ProviderEntry> providers = new ArrayList<>();
        int rankMax = 0;
        if (allProviders == null || allProviders.size() == 0) {
            return providers;
        }

        List<ProviderEntry> nonRankedProviders = new ArrayList<>();
        for (ProviderEntry provider : allProviders) {
            // hasRank is true for every entry, so in practice this tests rank <= 0.
            if (!provider.hasRank() || provider.getRank() <= 0) {
                nonRankedProviders.add(provider);
            } else if (provider.getRank() > rankMax) {
                rankMax = provider.getRank();
            }
        }

        if (nonRankedProviders.size() > 0 && rankMax > 0) {
            for (int index = 0; index < nonRankedProviders.size(); index++) {
                allProviders.remove(nonRankedProviders.remove(index));
            }
        }

        HashMap<Integer, List<ProviderEntry>> rankedProviders = new HashMap<Integer, List<ProviderEntry>>();

        // One bucket per rank value; a rank with no providers gets no bucket.
        for (int i = 1; i <= rankMax; i++) {
            List<ProviderEntry> temp = new ArrayList<ProviderEntry>();
            for (ProviderEntry provider : allProviders) {
                if (provider.getRank() == i) {
                    temp.add(provider);
                }
            }

            if (temp.size() > 0) {
                Collections.shuffle(temp);
                temp = sortPsychiatristsLast(temp);
                rankedProviders.put(i, temp);
            }
        }

        // Walks the ranks downward. Bucket 0 is never filled, so only buckets 1 and up contribute.
        for (; rankMax >= 0; rankMax--) {
            List<ProviderEntry> providerEntries = rankedProviders.get(rankMax);
            if (providerEntries != null && providerEntries.size() > 0) {
                providers.addAll(providerEntries);
            }
        }

        providers = sortNotAcceptingLast(providers);
        return providers;
    }

    /**
     * Returns a copy without providers whose filterable not_accepting_new_patients is Boolean
     * true; a missing or non-Boolean flag keeps the provider.
     */
    private ArrayList<ProviderEntry> removeNotAccepting(List<ProviderEntry> providers) {
        ArrayList<ProviderEntry> newProviders = new ArrayList<>(providers);
        for (ProviderEntry entry : providers) {
            Object notAccepting = getFilterableValue(entry.getData(), "not_accepting_new_patients");
            if (notAccepting instanceof Boolean && (Boolean) notAccepting) {
                newProviders.remove(entry);
            }
        }
        return newProviders;
    }

    private void refreshProviderList() {
        // Each refresh wraps the entries in new ProviderEntry objects, so ranks from an earlier
        // refresh never carry over.
        listData = getScreenListData();

        // Without data, the rows and the empty-state view are left as they were.
        if (listData == null) {
            return;
        }

        List<ProviderEntry> filters = new ArrayList<>();
        for (int i = 0; i < listData.length(); ++i) {
            JSONObject item = listData.optJSONObject(i);
            if (item != null) {
                filters.add(new ProviderEntry(item));
            }
        }

        ArrayList<ProviderEntry> searchOut = new ArrayList<>();

        // A non-empty query removes entries whose searchable_term does not contain it, ignoring
        // case; the query "smi" keeps a term of "Dr. Smith". Entries without a searchable_term are
        // never removed by the search.
        if (searchEditText != null && !searchEditText.getText().toString().isEmpty()) {
            for (int i = 0; i < filters.size(); i++) {
                Object search = getSearchableTerm(filters.get(i).getData());
                if (search != null && !search.toString().toLowerCase().contains(searchEditText.getText().toString().toLowerCase())) {
                    searchOut.add(filters.get(i));
                }
            }

            if (searchOut.size() > 0) {
                for (ProviderEntry providerEntry : searchOut) {
                    filters.remove(providerEntry);
                }
            }
        }

        // With a selection, not-accepting providers are removed first, and then each key adds at
        // most 1 to a matching provider's rank, so a rank counts matched keys. For keys a = [x, y]
        // and b = "Y", a provider matching x with b true ranks 2, one matching only y ranks 1, and
        // one matching neither stays at 0 and is dropped by orderProvidersByRank.
        if (selectedFilters.size() > 0 && filters.size() > 0) {
            filters = removeNotAccepting(filters);
            for (String key : selectedFilters.keySet()) {
                Object value = selectedFilters.get(key);

                if (value == null) {
                    continue;
                }

                if (value instanceof ArrayList) {
                    ArrayList<String> valueList = (ArrayList<String>) value;
                    // Tracks the providers already scored for this key, so matching several listed
                    // values still counts only once.
                    List<JSONObject> processedProviders = new ArrayList<>();
                    for (String valueStr : valueList) {
                        for (int i = 0; i < filters.size(); i++) {
                            JSONObject providerData = filters.get(i).getData();
                            Object val = getFilterableValue(providerData, key);
                            if (val != null) {
                                // A string value matches when it contains the listed value as a
                                // substring, ignoring case.
                                if (val instanceof String && val.toString().toLowerCase().contains(valueStr.toLowerCase()) && !processedProviders.contains(providerData)) {
                                    processedProviders.add(providerData);
                                    filters.get(i).incrementRank();
                                } else {
                                    if (val instanceof JSONArray) {
                                        JSONArray valAsArray = (JSONArray) val;
                                        for (int j = 0; j < valAsArray.length(); j++) {
                                            final Object jsonValue = valAsArray.opt(j);
                                            // An array element must equal the listed value,
                                            // ignoring case, and the first hit ends the scan.
                                            if (jsonValue != null && jsonValue.toString().equalsIgnoreCase(valueStr) && !processedProviders.contains(providerData)) {
                                                processedProviders.add(providerData);
                                                filters.get(i).incrementRank();
                                                break;
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                } else if (value instanceof String) {
                    // Only "Y" counts, and only for a provider whose value is Boolean true. Any
                    // other string, and any value that is neither an ArrayList nor a String, has
                    // no effect.
                    if (value.equals("Y")) {
                        for (int i = 0; i < filters.size(); i++) {
                            JSONObject providerData = filters.get(i).getData();
                            Object val = getFilterableValue(providerData, key);
                            if (val != null) {
                                if (val instanceof Boolean && (Boolean) val) {
                                    filters.get(i).incrementRank();
                                }
                            }
                        }
                    }
                }
            }
        } else if (selectedFilters.size() == 0 && filters.size() > 0) {
            // With no selection every provider gets rank 1, so all of them survive
            // orderProvidersByRank.
            for (ProviderEntry entry : filters) {
                entry.incrementRank();
            }
        }

        listData = new JSONArray();
        filters = orderProvidersByRank(filters);

        // The empty state shows when search and filters leave nothing, including when no provider
        // reached rank 1.
        if (filters.size() == 0) {
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            for (ProviderEntry entry : filters) {
                listData.put(entry.getData());
            }
            emptyStateView.setVisibility(View.GONE);
        }

        // Rows are rebuilt from the replaced listData, so they show only the surviving providers,
        // in ranked order.
        buildRowItems();
        refreshRows();
    }

    /**
     * Builds "Filters: " in bold, followed by a light-weight description of selectedFilters, with
     * the whole text in the highlight color. When there is nothing to describe, the summary is set
     * to empty and the prefix is not shown.
     */
    private void updateFilterSummary() {
        SpannableStringBuilder preSpan = new SpannableStringBuilder();
        String preText = GardafenSdk.analytics.localize("Filters: ");
        preSpan.append(preText);
        preSpan.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().inBold().getTypeface()), 0, preText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ArrayList<String> keys = new ArrayList<>(selectedFilters.keySet());
        // Keys are sorted so the description keeps a stable order.
        Collections.sort(keys);
        String text = "";
        for (String key : keys) {
            // Keys without display data list their values lowercased and comma-separated; a
            // non-list value for such a key adds nothing.
            if (filterDisplayData == null || filterDisplayData.optJSONObject(key) == null) {
                if (selectedFilters.get(key) != null && selectedFilters.get(key) instanceof ArrayList) {
                    ArrayList<String> values = (ArrayList) selectedFilters.get(key);
                    for (String item : values) {
                        if (item != null) {
                            if (!text.isEmpty()) {
                                text += ", ";
                            }
                            text += item.toLowerCase();
                        }
                    }
                }
                continue;
            }
            Object keyValue = selectedFilters.get(key);
            String trueText = filterDisplayData.optJSONObject(key).optString("text");
            String singular = filterDisplayData.optJSONObject(key).optString("singular");
            String plural = filterDisplayData.optJSONObject(key).optString("plural");

            // With display data, "Y" shows the key's text, and a list shows its size with the
            // singular or plural label. With labels item and items, one value gives "1 item" and
            // three give "3 items". A list key lacking either label adds nothing.
            if (!trueText.isEmpty() && keyValue instanceof String && keyValue.equals("Y")) {
                if (!text.isEmpty()) {
                    text += ", ";
                }
                text += trueText;
            } else if (!singular.isEmpty() && !plural.isEmpty() && selectedFilters.get(key) != null && selectedFilters.get(key) instanceof ArrayList) {
                if (!text.isEmpty()) {
                    text += ", ";
                }
                ArrayList< String> values = (ArrayList) selectedFilters.get(key);
                text += values.size() + " ";
                if (values.size() == 1) {
                    text += singular;
                } else {
                    text += plural;
                }
            }
        }
        if (text.isEmpty()) {
            filterSummaryView.setText("");
        } else {
            preSpan.append(text);
            // The light span covers only the description, which is the last text.length()
            // characters; the color span covers the whole string.
            preSpan.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().inLight().getTypeface()), preSpan.length() - text.length(), preSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            preSpan.setSpan(new ForegroundColorSpan(getHighlightColor()), 0, preSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            filterSummaryView.setText(preSpan);
        }
    }

    /**
     * Reads cell_data.filterable_hash[key] from a provider's data and returns null if any level is
     * missing.
     */
    private Object getFilterableValue(JSONObject providerData, String key) {
        if (providerData == null) {
            return null;
        }

        JSONObject cellData = providerData.optJSONObject("cell_data");
        if (cellData == null) {
            return null;
        }

        JSONObject filterableHash = cellData.optJSONObject("filterable_hash");
        if (filterableHash == null) {
            return null;
        }

        Object filterableValue = filterableHash.opt(key);

        if (filterableValue == null) {
            return null;
        }

        return filterableValue;
    }

    /**
     * Reads cell_data.searchable_term and returns null when either level is missing.
     */
    private Object getSearchableTerm(JSONObject providerData) {
        if (providerData == null) {
            return null;
        }

        JSONObject cellData = providerData.optJSONObject("cell_data");
        if (cellData == null) {
            return null;
        }

        Object searchable_term = cellData.opt("searchable_term");

        if (searchable_term == null) {
            return null;
        }

        return searchable_term;
    }

    /**
     * Pairs a provider's JSON with a rank that refreshProviderList raises once per matched filter
     * key, or once for all providers when no filters are selected.
     */
    private class ProviderEntry
    {
        int rank = 0;
        JSONObject data;

        ProviderEntry(JSONObject data) {
            this.data = data;
        }

        JSONObject getData() {
            return data;
        }

        int getRank() {
            return rank;
        }

        /**
         * rank starts at 0 and is only ever incremented, so this is true for every entry.
         */
        boolean hasRank() {
            return rank > -1;
        }

        void incrementRank() {
            rank++;
        }
    }
}
