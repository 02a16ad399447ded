/*
 * Adds three public fields to ListItem, and the constructor sets none of them. headerTitle and
 * selectedFilter start null, so the code that builds the row must fill them. It must also set
 * filterRowView once the view exists.
 */
package app.items;

import java.util.ArrayList;

import org.json.JSONObject;

import app.list.ListItem;
import app.screen.BaseScreen;
import app.ui.rows.ExpandableFilterRow;

/**
 * A filter row of a filter screen: its raw JSON holds "filter_name", "filter_header" and
 * "filter_options"; the row keeps the titles chosen so far and the row view built for it.
 */
public class FilterRowData extends ListItem {

    /** The header shown above the filter's options ("filter_header"). */
    public String headerTitle;
    /** The titles of the options chosen so far. */
    public ArrayList<String> selectedFilter;
    /** The row view showing this filter, once built. */
    public ExpandableFilterRow filterRowView;

    public FilterRowData(String title, CharSequence subtitle, JSONObject data, BaseScreen screen) {
        super(title, subtitle, data, screen);
    }
}
