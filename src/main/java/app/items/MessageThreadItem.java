/*
 * Passes true for useMessageCell, so these rows start as message cells, and a null body line
 * becomes an empty one.
 */
package app.items;

import org.json.JSONObject;

import app.list.ListItem;
import app.screen.BaseScreen;

/** A message-center row drawn as a message thread: name, date line and body line. */
public class MessageThreadItem extends ListItem {

    public MessageThreadItem(String title, CharSequence subLabel, CharSequence subLabelLower, JSONObject data,
                             BaseScreen screen) {
        super(title, subLabel, subLabelLower, data, true, screen);
    }
}
