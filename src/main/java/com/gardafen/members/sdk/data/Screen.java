/*
 * Maps a server screen definition onto a stored ActiveAndroid row plus a set of in-memory fields.
 * read fills everything from the JSON and keeps its text in json, but only the annotated columns
 * are persisted. A screen loaded from the store therefore holds only defaults in its other fields
 * until restore parses json again and lays the stored data map over it. The static loaders find a
 * screen through the tracker, can merge action data into its screen_data, and hand it to a
 * controller from the activity's screen factory, setting request and extras before setScreen.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.attachment.ActionParser;
import app.screen.BaseScreen;

/**
 * A server-driven screen as the server sends it: which controller shows it (osController), its
 * bar and background, the TDScreenOption* params, its fields, footer and hidden fields, child
 * screens, layouts and free "data". Screens are cached in the local store (name, identifier, the
 * JSON they were read from and the serialized data), and read back through GardafenSdk.tracker.
 */
@Table(name = "Screens")
public class Screen extends Model {
    @Column(name = "name")
    public String name;
    @Column(name = "identifier")
    public String identifier;
    /** The JSON object the screen was read from. */
    @Column(name = "json")
    public String json;
    /** The screen's data map as stored (see tracker.serializeData); replaces "data" on reload. */
    @Column(name = "dbData")
    public String dbData;
    /** The server's hash of the screen, used to tell whether a cached screen changed. */
    @Column(name = "hashCode")
    public int hashCode;

    public String osController;
    public String title = "";
    public int progress = -1;
    public String barColor;
    public String backgroundColor = "";
    public String backgroundImage;
    public String navBarStyle;
    public ArrayList<String> params = new ArrayList<>();
    public ArrayList<FormField> fields = new ArrayList<>();
    public ArrayList<FormField> footerFields = new ArrayList<>();
    public ArrayList<FormField> hiddenFields = new ArrayList<>();
    public ArrayList<Screen> childScreens = new ArrayList<>();
    public ArrayList<ScreenLayout> screenLayouts = new ArrayList<>();
    public ArrayList<ScreenDialog> dialogs = new ArrayList<>();
    public FieldAction action;
    /**
     * Filled from the JSON's "data" by read, and the loaders add a "screen_data" JSONObject to it.
     */
    public HashMap<String, Object> data = new HashMap<>();
    /** The object that receives what this screen produces (a list selection, a form result). */
    public Object delegate;
    public Object modalDelegate;

    /** One layout of the screen: the sections used from a minimum screen width on. */
    public static class ScreenLayout {
        public int minWidth;
        public List<Section> sections = new ArrayList<>();
    }

    public Screen() {
        super();
    }

    /** Reads a screen object as the server sends it. */
    public Screen(JSONObject json) {
        super();
        read(json);
    }

    /**
     * Fills the screen from its JSON object: name, identifier, osController, title, progress,
     * barColor, backgroundColor, backgroundImage, navBarStyle, params, fields, footerFields,
     * hiddenFields, childScreens, screenLayouts, dialogs, action and data.
     */
    public void read(JSONObject object) {
        // The text is kept first so that restore can parse it again and so the fallback hash below
        // can be taken from it.
        json = object.toString();
        name = object.optString("name", "");
        identifier = object.optString("identifier", name);
        // Without a server hash, the hash of the JSON text is used, so any change in that text,
        // even in key order, gives a new value.
        hashCode = object.has("hashCode") ? object.optInt("hashCode") : json.hashCode();
        osController = object.optString("osController", "");
        title = object.optString("title", "");
        progress = object.optInt("progress", -1);
        barColor = object.optString("barColor", "");
        backgroundColor = object.optString("backgroundColor", "");
        backgroundImage = object.optString("backgroundImage", "");
        // Unlike the strings above, this one becomes null, not the empty string and not the text
        // "null", when the key is missing or JSON null.
        navBarStyle = optString(object, "navBarStyle");
        params = ActionParser.parseStrings(object.optJSONArray("params"));
        // The screen itself is passed to every parse, with the flag true only for footerFields.
        fields = ActionParser.parseFields(object.optJSONArray("fields"), false, this);
        footerFields = ActionParser.parseFields(object.optJSONArray("footerFields"), true, this);
        hiddenFields = ActionParser.parseFields(object.optJSONArray("hiddenFields"), false, this);
        // Lists are replaced, not appended to, so reading again (as restore does) leaves no
        // entries from an earlier read.
        childScreens = new ArrayList<>();
        JSONArray children = object.optJSONArray("childScreens");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                // Each child runs this same read through the constructor, so nested screens are
                // parsed to any depth; entries that are not objects are skipped.
                if (child != null) childScreens.add(new Screen(child));
            }
        }
        screenLayouts = parseLayouts(object.opt("screenLayouts"));
        dialogs = new ArrayList<>();
        JSONArray dialogArray = object.optJSONArray("dialogs");
        if (dialogArray != null) {
            for (int i = 0; i < dialogArray.length(); i++) {
                JSONObject dialog = dialogArray.optJSONObject(i);
                if (dialog != null) dialogs.add(ScreenDialog.fromJson(dialog, this));
            }
        }
        action = ActionParser.parse(object.optJSONObject("action"));
        // Replaced whole by the JSON's data, which is why restore lays the stored map over it
        // afterwards.
        data = ActionParser.toMap(object.optJSONObject("data"));
    }

    /**
     * Rebuilds a screen read from the local store: parses the stored JSON again and puts back the
     * stored data map, which may hold values saved after the download (e.g. login_username).
     */
    public Screen restore() {
        if (json != null) {
            // Held aside around read and put back after it, so the stored text survives the
            // re-parse.
            String storedData = dbData;
            try {
                read(new JSONObject(json));
            } catch (JSONException e) {
                // If json does not parse, the screen is returned as it was and the stored data is
                // not applied.
                return this;
            }
            dbData = storedData;
            if (storedData != null) {
                try {
                    // The stored map replaces the one from json as a whole; if the stored text
                    // does not parse, the json's data stays.
                    data = ActionParser.toMap(new JSONObject(storedData));
                } catch (JSONException e) {
                }
            }
        }
        return this;
    }

    private static String optString(JSONObject object, String key) {
        // isNull is true for a missing key as well as for JSON null, so both give null; optString
        // alone would turn JSON null into the text "null".
        return object.isNull(key) ? null : object.optString(key, null);
    }

    /**
     * Accepts a single layout object or an array of them. Any other value, or none, gives an empty
     * list, and array entries that are not objects are skipped.
     */
    private ArrayList<ScreenLayout> parseLayouts(Object raw) {
        ArrayList<ScreenLayout> layouts = new ArrayList<>();
        if (raw instanceof JSONObject) {
            layouts.add(parseLayout((JSONObject) raw));
        } else if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            for (int i = 0; i < array.length(); i++) {
                JSONObject layout = array.optJSONObject(i);
                if (layout != null) layouts.add(parseLayout(layout));
            }
        }
        return layouts;
    }

    private static ScreenLayout parseLayout(JSONObject object) {
        ScreenLayout layout = new ScreenLayout();
        layout.minWidth = object.optInt("minWidth", 0);
        JSONArray sections = object.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section != null) layout.sections.add(new Section(section));
            }
        }
        return layout;
    }

    /** The dialog of this screen with the given name, or null. */
    public ScreenDialog dialogByName(String dialogName) {
        for (ScreenDialog dialog : dialogs) {
            if (dialog.getName().equals(dialogName)) return dialog;
        }
        return null;
    }

    /** The cached screen with this name, shown by the controller its osController names, or null. */
    public static BaseScreen loadScreenByName(Context context, String name) {
        // Looked up by name with a fresh request and no extras, and nothing is added to the
        // screen's data.
        Screen screen = GardafenSdk.tracker.findScreen(name);
        if (screen == null) return null;
        return createController(context, screen, new ApiRequest(), null);
    }

    /**
     * The cached screen with this identifier, shown by its controller with the given request, after
     * the given response (its payload becomes the controller's responsePayload); the data, when
     * given, is added to the screen's data. Null when no such screen is cached.
     */
    public static BaseScreen loadScreenByIdentifier(Context context, String identifier, ApiRequest request,
                                                    ApiResponse response, JSONObject data) {
        // The cast picks the extras overload, since an untyped null would fit both. Response and
        // payload are set after the controller is built, so they are not there yet while setScreen
        // runs.
        BaseScreen controller = loadScreenByIdentifier(context, identifier, request, (HashMap<String, Object>) null, data);
        if (controller != null && response != null) {
            controller.response = response;
            controller.responsePayload = response.payload;
        }
        return controller;
    }

    /**
     * The cached screen with this identifier, shown by its controller with the given request and
     * extras; the data, when given, is added to the screen's data. Null when no such screen is
     * cached.
     */
    public static BaseScreen loadScreenByIdentifier(Context context, String identifier, ApiRequest request,
                                                    HashMap<String, Object> extras, JSONObject data) {
        Screen screen = GardafenSdk.tracker.findScreen(identifier);
        if (screen == null) return null;
        if (data != null) {
            // the action's data (the selected row under "selectedData") is read from the screen's screen_data
            JSONObject screenData = screen.data.get("screen_data") instanceof JSONObject
                    ? (JSONObject) screen.data.get("screen_data") : new JSONObject();
            // Keys from data win. For example, screen_data {"a":1} with data {"a":2,"b":3} gives
            // {"a":2,"b":3}.
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A key whose put fails is skipped, and the remaining keys are still copied.
                    screenData.put(key, data.opt(key));
                } catch (JSONException ignored) {
                }
            }
            // Written back into the data map of the screen findScreen returned, so later reads of
            // that same object see the merged values.
            screen.data.put("screen_data", screenData);
        }
        // A null request is replaced by a fresh one, so the controller always gets a request.
        return createController(context, screen, request != null ? request : new ApiRequest(), extras);
    }

    private static BaseScreen createController(Context context, Screen screen, ApiRequest request,
                                               HashMap<String, Object> extras) {
        MainActivity activity = context instanceof MainActivity ? (MainActivity) context : MainActivity.instance;
        BaseScreen controller = activity.screenFactory.create(screen.osController);
        controller.request = request;
        // Only set when given, so otherwise the controller keeps its own extras.
        if (extras != null) controller.extras = extras;
        // Called last so that request and extras are already in place when the screen is set.
        controller.setScreen(screen);
        return controller;
    }

    /** The first field of the screen with the given name, or null. */
    public FormField fieldForFieldName(String name) {
        // Looks only in fields; footerFields and hiddenFields are not searched.
        return FormField.getFieldByName(fields, name);
    }
}
