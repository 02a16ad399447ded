/*
 * Holds one selectable choice of a field. The JSON constructor reads each key with a default, so a
 * sparse option object still gives non-null strings; it also builds the option's links against the
 * same owning field and keeps the raw "data" object. The view is attached later, when the option
 * is rendered.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** One choice of a field (a checkbox, radio button, dropdown entry or segment). */
public class FieldOption {
    public String name;
    public String text;
    public String value;
    public String description;
    public String accessibilityLabel;
    public boolean selected;
    public int score;
    public ArrayList<FieldLink> links = new ArrayList<>();
    public JSONObject data;
    /** The field the option belongs to. */
    public FormField field;
    /** The view showing the option, once it is rendered. */
    public View view;

    /**
     * Leaves the strings null and selected false, unlike the JSON constructor, which defaults the
     * strings to "".
     */
    public FieldOption() {
    }

    /** Reads an option object: name, text (or title), value, description, selected, score, links, accessibility.label, data. */
    public FieldOption(JSONObject json, FormField field) {
        this.field = field;
        name = json.optString("name", "");
        // "text" wins and "title" is only its fallback; e.g. {"title":"Yes"} gives text "Yes", and
        // with neither key the result is "".
        text = json.optString("text", json.optString("title", ""));
        value = json.optString("value", "");
        description = json.optString("description", "");
        selected = json.optBoolean("selected", false);
        // Defaults to 0 when absent; a non-numeric value also gives 0.
        score = json.optInt("score", 0);
        JSONObject accessibility = json.optJSONObject("accessibility");
        // The nested accessibility.label wins over a top-level accessibilityLabel; with neither,
        // the label stays null rather than "".
        if (accessibility != null && accessibility.has("label")) {
            accessibilityLabel = accessibility.optString("label");
        } else if (json.has("accessibilityLabel")) {
            accessibilityLabel = json.optString("accessibilityLabel");
        }
        JSONArray linkArray = json.optJSONArray("links");
        if (linkArray != null) {
            for (int i = 0; i < linkArray.length(); i++) {
                JSONObject link = linkArray.optJSONObject(i);
                // Each link gets the option's owning field, not the option itself; entries that
                // are not objects are skipped.
                if (link != null) links.add(new FieldLink(link, field));
            }
        }
        // Null when absent; the object is kept as received, not copied.
        data = json.optJSONObject("data");
    }
}
