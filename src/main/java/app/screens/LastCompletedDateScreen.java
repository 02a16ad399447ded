/*
 * Rewrites the title of the screen's "last_completed_field" field to the localized "Last Completed
 * Date: %s", filled with the display-formatted "completed_at_date" from the field's JSON data. The
 * title stays unchanged when the field, its JSON data or the date is missing.
 */
package app.screens;

import app.attachment.AppUtils;

import app.screen.BaseScreen;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public final class LastCompletedDateScreen extends BaseScreen {

    @Override
    public void prepareScreen(final Screen screen) {
        final FormField lastCompletedField = FormField.getFieldByName(screen.fields, "last_completed_field");
        if (lastCompletedField != null) {
            final Object data = lastCompletedField.data.get("field_data");
            if (data!=null && (data instanceof JSONObject)) {
                final JSONObject jObj = (JSONObject) data;
                final String lastCompletedDateStr = jObj.optString("completed_at_date");
                if (lastCompletedDateStr != null && !lastCompletedDateStr.isEmpty()) {
                    lastCompletedField.title = GardafenSdk.localizer.localize("Last Completed Date: %s", AppUtils.formatDisplayDate(null, lastCompletedDateStr));
                }
            }
        }
        // Runs in every case, after the title change, so the base preparation sees the new title.
        super.prepareScreen(screen);
    }
}
