/*
 * Builds a list row that shows its title, subtitle and data but is disabled and has no carrot.
 * Both flags are set after the ListItem constructor, so they override whatever it set.
 */
package rowdata;

import org.json.JSONObject;

import app.list.ListItem;
import app.screen.BaseScreen;

/** A row that only shows its data: it takes no clicks. */
public class DisplayOnlyRowData extends ListItem {

    public DisplayOnlyRowData(String title, CharSequence subtitle, JSONObject data, BaseScreen screen) {
        super(title, subtitle, data, screen);
        this.enabled = false;
        this.showCarrot = false;
    }
}
