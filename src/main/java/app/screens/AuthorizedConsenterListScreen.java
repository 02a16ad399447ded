/*
 * Lists authorized consenters from the authorized_consenters array in screen_data. Each entry
 * becomes a row titled with first and last name over the home phone, and an accessibility label is
 * written back into the entry under its cell data. The add button has a title only when an
 * "AccountAuthorizedConsenterNew" screen is found, and tapping it opens a ConsenterFormScreen
 * bound to that screen.
 */
package app.screens;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.Screen;

import app.attachment.TdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Strings;

import app.list.ListItem;

/**
 * A ListScreen of authorized consenters. This class calls the
 * AccountAuthorizedConsenterNew screen for adding an authorized consenter.
 */
public final class AuthorizedConsenterListScreen extends ListScreen {

    @Override
    public String getAddButtonTitle() {
        // An empty title is returned when the add screen is not found.
        if (GardafenSdk.tracker.findScreen("AccountAuthorizedConsenterNew") != null)
            return GardafenSdk.analytics.localize("Add an authorized consenter");
        else
            return "";
    }

    @Override
    public JSONArray getScreenListData() {
        if (screen.data.containsKey("screen_data")) {
            Object screenData = screen.data.get("screen_data");
            if (screenData instanceof JSONObject) {
                // optJSONArray gives null when the key is missing or is not an array, the same
                // result as having no screen_data at all.
                return ((JSONObject) screenData).optJSONArray("authorized_consenters");
            }
        }

        return null;
    }

    @Override
    public void onAddClicked() {
        Screen screen = GardafenSdk.tracker.findScreen("AccountAuthorizedConsenterNew");
        ConsenterFormScreen consenterFormScreen = new ConsenterFormScreen();
        consenterFormScreen.screen = screen;
        navigation.navigateTo(consenterFormScreen, null);
    }

    /**
     * Overrides the base method to include an accessibility label to describe the edit action
     *
     */
    @Override
    public void buildRowItems() {
        // With no data the method returns before clearing, so the previous rows are kept.
        if (listData == null) {
            return;
        }

        rowItems.clear();

        for (int i = 0; i < listData.length(); i++) {
            JSONObject entry = listData.optJSONObject(i);
            if (entry != null) {
                // Missing names give empty strings, so an entry with neither name still gets a
                // row, titled with a single space.
                String title = entry.optString("first_nm") + " " + entry.optString("last_nm");
                String message = entry.optString("home_phone");

                String accessibilityLabel = buildAccessibilityLabel(title, message);
                // This writes into the same entry object that the row keeps as its data.
                addAccessibilityData(entry, accessibilityLabel);

                ListItem listItem = new ListItem(title, message, entry, this);
                rowItems.add(listItem);
            }
        }
    }

    private String buildAccessibilityLabel(String title, String message) {
        // For a title of "A B" and a phone of "123", the label reads "Button. A B. 123. " followed
        // by the two localized hints joined by a space.
        return Strings.localize("Button") + ". " +
                title + ". " +
                message + ". " +
                Strings.localize("To edit authorized consenter") + " " +
                Strings.localize("Double tap to activate");
    }

    private void addAccessibilityData(JSONObject entry, String accessibilityLabel) {
        JSONObject cellData = new JSONObject();
        JSONObject accessibilityData = new JSONObject();
        try {
            accessibilityData.put(ListItem.ACCESSIBILITY_LABEL_KEY, accessibilityLabel);
            cellData.put(ListItem.ACCESSIBILITY_DATA_KEY, accessibilityData);
            entry.put(ListItem.CELL_DATA_KEY, cellData);

        } catch (JSONException e) {
            // If a put fails, the error is logged and the row is still added, possibly without
            // cell data.
            TdLog.error(this, e.getMessage());
        }
    }
}
