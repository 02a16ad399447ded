/*
 * Adds nothing to ListItem; the section's rows stay in rawData for whoever expands it.
 */
package app.items;

import org.json.JSONObject;

import app.list.ListItem;
import app.screen.BaseScreen;

/** An expandable section row: a title and subtitle whose rows are in its raw JSON. */
public class SectionItem extends ListItem {

    public SectionItem(String title, CharSequence subtitle, JSONObject data, BaseScreen screen) {
        super(title, subtitle, data, screen);
    }
}
