/*
 * Parses one section of a screen layout into its name and the ordered field names it lists. A
 * section without a "fields" array gets an empty list, and a missing name becomes the empty
 * string.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A named part of a screen layout listing, in order, the names of the fields it shows. */
public class Section {
    public String name;
    public List<String> fields = new ArrayList<>();

    public Section() {
    }

    /** Reads {"name": ..., "fields": ["fieldName", ...]}. */
    public Section(JSONObject json) {
        name = json.optString("name", "");
        JSONArray names = json.optJSONArray("fields");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String fieldName = names.optString(i, null);
                if (fieldName != null) fields.add(fieldName);
            }
        }
    }
}
