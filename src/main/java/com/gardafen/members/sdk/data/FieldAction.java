/*
 * Describes what using a field or screen triggers, as the server sends it. The JSON constructor
 * copies the scalar keys, reads the validation flag under either of two spellings, and appends the
 * pre- and post-navigation step names to lists that always exist. The other constructors build an
 * action in code, leaving everything but what they set null or empty.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What a field (or a screen) does when it is used: its type ("screen", "modal_screen", "url", ...),
 * the value (a screen identifier or a URL), extra data sent with it, the HTTP method for "url"
 * actions, and the TDActionNav* steps to run before and after navigating.
 */
public class FieldAction {
    public String type;
    public String value;
    public JSONObject data;
    public String method;
    public String title;
    public String color;
    public boolean needsValidation;
    /**
     * Created here rather than in a constructor, so every constructor leaves both lists non-null
     * and the JSON constructor only appends to them.
     */
    public ArrayList<String> preNavigation = new ArrayList<>();
    public ArrayList<String> postNavigation = new ArrayList<>();

    public FieldAction() {
    }

    /**
     * Only type and value are set; data, method, title and color stay null, and needsValidation
     * stays false.
     */
    public FieldAction(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /** Reads an action object: type, value, data, method, title, color, needsValidation, preNavigation, postNavigation. */
    public FieldAction(JSONObject json) {
        type = optString(json, "type");
        value = optString(json, "value");
        data = json.optJSONObject("data");
        method = optString(json, "method");
        title = optString(json, "title");
        color = optString(json, "color");
        // The camelCase key wins, and the snake_case key is read only as its fallback, e.g.
        // {"needs_validation": true} gives true; with neither key the result is false.
        needsValidation = json.optBoolean("needsValidation", json.optBoolean("needs_validation", false));
        readList(json.optJSONArray("preNavigation"), preNavigation);
        readList(json.optJSONArray("postNavigation"), postNavigation);
    }

    private static String optString(JSONObject json, String key) {
        // Gives null for an absent key or JSON null, unlike the plain optString, which would give
        // an empty string.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static void readList(JSONArray array, ArrayList<String> into) {
        // A missing array leaves the target list empty, not null.
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i, null);
            // Items are appended in array order after whatever the list already holds.
            if (item != null) into.add(item);
        }
    }
}
