/*
 * Adds no state of its own; ListItem keeps all the row's data.
 */
package app.items;

import org.json.JSONObject;

import app.list.ListItem;
import app.screen.BaseScreen;

/** A row that runs an action when clicked. */
public class ActionItem extends ListItem {

    public ActionItem(String title, CharSequence subtitle, JSONObject data, BaseScreen screen) {
        super(title, subtitle, data, screen);
    }
}
