/*
 * Parses a server answer once, in the constructor, into public fields that callers read directly.
 * A null answer leaves payload and url null and every list empty; isError is then false, so the
 * answer counts as successful. Screens that are not objects and actions that do not parse are
 * skipped rather than failing the whole answer.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.attachment.ActionParser;

/**
 * A server answer: the screens it updates or adds, fields and actions for the current screen, the
 * errors to show, the url it answers and its payload (the "payload" object, or the whole answer).
 */
public class ApiResponse {
    public JSONObject json;
    public JSONObject payload;
    public String url;
    public ArrayList<Screen> screens = new ArrayList<>();
    public ArrayList<FormField> fields = new ArrayList<>();
    public ArrayList<FieldAction> actions = new ArrayList<>();
    public ArrayList<String> errors = new ArrayList<>();
    /** Who waits for the screens of this answer (a StateListener), without keeping it alive. */
    public WeakReference<Object> listenerRef = new WeakReference<>(null);
    protected final Context context;

    public ApiResponse(Context context, JSONObject json) {
        this.context = context;
        this.json = json;
        if (json == null) {
            return;
        }
        JSONObject payloadObject = json.optJSONObject("payload");
        // When there is no "payload" object, for instance when it is a string or absent, payload
        // is the whole answer.
        payload = payloadObject != null ? payloadObject : json;
        // A missing or JSON-null url gives null rather than the text "null".
        url = json.isNull("url") ? null : json.optString("url", null);
        JSONArray screenArray = json.optJSONArray("screens");
        if (screenArray != null) {
            for (int i = 0; i < screenArray.length(); i++) {
                JSONObject screen = screenArray.optJSONObject(i);
                if (screen != null) screens.add(new Screen(screen));
            }
        }
        // Replaces the empty list set at declaration with whatever ActionParser returns for the
        // array, which may be absent.
        fields = ActionParser.parseFields(json.optJSONArray("fields"), false, null);
        JSONArray actionArray = json.optJSONArray("actions");
        if (actionArray != null) {
            for (int i = 0; i < actionArray.length(); i++) {
                FieldAction action = ActionParser.parse(actionArray.optJSONObject(i));
                if (action != null) actions.add(action);
            }
        }
        Object errorValue = json.opt("errors");
        if (errorValue instanceof JSONArray) {
            JSONArray errorArray = (JSONArray) errorValue;
            for (int i = 0; i < errorArray.length(); i++) {
                // Empty entries are dropped, so ["", "Card expired"] gives one error.
                String error = errorArray.optString(i, "");
                if (!error.isEmpty()) errors.add(error);
            }
        } else if (errorValue instanceof String && !((String) errorValue).isEmpty()) {
            errors.add((String) errorValue);
        }
    }

    public String getUrl() {
        return url;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** An answer with errors or with "status": "error". */
    public boolean isError() {
        // An answer {"status": "error"} with no errors is still an error, although hasErrors is
        // false.
        return hasErrors() || (json != null && "error".equals(json.optString("status")));
    }

    public boolean isSuccessful() {
        return !isError();
    }
}
