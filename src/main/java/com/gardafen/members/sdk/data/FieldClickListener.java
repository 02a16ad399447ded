/*
 * Collects the clickable actions a field offers from the "actions" array in its field data and
 * pairs them with the owning FormField. The constructor walks the array once and builds one Action
 * per object entry. Each Action reads its title, left image and nested action when it is built and
 * then only exposes them. The list is final but can still be changed, so callers can see or alter
 * the actions after construction.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.attachment.ActionParser;

/**
 * The actions a field offers to be clicked, read from its field data's "actions" list (e.g. the
 * message header's "field_data"): each with a title, an image shown on its left (a drawable name)
 * and the action it runs.
 */
public class FieldClickListener {
    /** The field the actions belong to. */
    public final FormField field;
    public final ArrayList<Action> actions = new ArrayList<>();

    /** Reads {actions: [{title, left_image, action}, ...]}; entries that are not objects are skipped. */
    public FieldClickListener(JSONObject fieldData, FormField field) {
        this.field = field;
        // A null fieldData or a missing "actions" array leaves the list empty, so a field without
        // actions still gets a listener object.
        JSONArray array = fieldData != null ? fieldData.optJSONArray("actions") : null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                // Entries that are not objects are skipped, and the others keep their array order.
                if (entry != null) actions.add(new Action(entry));
            }
        }
    }

    /** One clickable action: its title, left image and the action it runs. */
    public static class Action {
        private final String title;
        private final String leftImage;
        private final FieldAction action;
        /**
         * Holds the same object that was passed in, not a copy, so later changes to that JSON show
         * through getJsonObject.
         */
        private final JSONObject jsonObject;

        public Action(JSONObject json) {
            this.jsonObject = json;
            // An absent title becomes an empty string, not null, so the title can be shown without
            // a check.
            this.title = json.optString("title");
            // Null for both an absent key and JSON null; any other value is kept as its text.
            this.leftImage = json.isNull("left_image") ? null : json.optString("left_image", null);
            // A missing "action" key hands null to ActionParser.parse, so what getAction returns
            // then depends on that parser.
            this.action = ActionParser.parse(json.optJSONObject("action"));
        }

        public String getTitle() {
            return title;
        }

        /** The name of the drawable shown on the action's left, or null. */
        public String getLeftImage() {
            return leftImage;
        }

        /** The object the action was read from. */
        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public FieldAction getAction() {
            return action;
        }
    }
}
