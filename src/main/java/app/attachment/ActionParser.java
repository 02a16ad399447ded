/*
 * Turns server JSON into FormField trees. parseField reads one object, optionally merged over a
 * defaults object, and recurses through parseFields for the fields inside each fieldLayouts entry.
 * parseLayout, parseStrings and toMap read the nested parts, and the private helpers turn missing
 * or JSON-null keys into null, so an unset value stays distinct from a set one. All methods are
 * static and keep no state; null input gives null or an empty collection rather than an exception.
 */
package app.attachment;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.Padding;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import fieldlayout.Dimension;
import fieldlayout.HorizontalAlign;
import fieldlayout.TextAlign;
import fieldlayout.VerticalAlign;
import fieldlayout.XAlign;
import fieldlayout.YAlign;

/**
 * Reads the server's field and action objects into FormField and FieldAction.
 *
 * A field object: type, name, title (or label), text (or value), placeholder, color, textColor,
 * image, accessibility.label, params [TDFieldOption*], options [...], links [...], data {...},
 * decorations {...}, action {...}, layout {...}, padding "{top,left,bottom,right}",
 * fieldLayouts [{layout..., fields [...]}].
 */
public final class ActionParser {
    private ActionParser() {
    }

    /** The action of an action object, or null for a null object. */
    public static FieldAction parse(JSONObject json) {
        // Any non-null object gives an action; what it holds is read by FieldAction itself.
        return json == null ? null : new FieldAction(json);
    }

    /** Same as {@link #parse(JSONObject)}. */
    public static FieldAction parseAction(JSONObject json) {
        return parse(json);
    }

    /**
     * Reads one field.
     *
     * @param parent   the container field the field sits in, or null
     * @param isFooter whether the field goes to the screen's footer
     * @param screen   the screen the field belongs to, or null
     * @param defaults a field object whose keys are used where the field's own object lacks them, or null
     */
    public static FormField parseField(JSONObject json, FormField parent, boolean isFooter, Screen screen, JSONObject defaults) {
        if (json == null) return null;
        JSONObject source = json;
        // The merge copies the defaults first and then the field's own keys, so a key found in
        // both takes the field's value; neither input object is changed.
        if (defaults != null) {
            source = new JSONObject();
            try {
                copyInto(defaults, source);
                copyInto(json, source);
            } catch (Exception e) {
                // If copying fails, the field is read from its own object alone, without defaults.
                source = json;
            }
        }
        FormField field = new FormField();
        // The field keeps its original object, not the merged one, so code that reads json later
        // does not see keys that came from the defaults.
        field.json = json;
        field.isFooter = isFooter;
        // An explicit screen wins over the parent's; with neither, the field has no screen.
        field.screen = screen != null ? screen : (parent != null ? parent.screen : null);
        // A missing string key reads as an empty string, never null, and each alternate key is
        // used only when the main key is absent.
        field.type = source.optString("type", "");
        field.name = source.optString("name", "");
        field.title = source.optString("title", source.optString("label", ""));
        field.text = source.optString("text", source.optString("value", ""));
        field.placeholder = source.optString("placeholder", "");
        field.color = source.optString("color", "");
        field.textColor = source.optString("textColor", source.optString("text_color", ""));
        field.image = source.optString("image", "");
        JSONObject accessibility = source.optJSONObject("accessibility");
        // The nested accessibility.label takes precedence over a flat accessibilityLabel key; with
        // neither, the label stays as FormField sets it.
        if (accessibility != null && accessibility.has("label")) {
            field.accessibilityLabel = accessibility.optString("label");
        } else if (source.has("accessibilityLabel")) {
            field.accessibilityLabel = source.optString("accessibilityLabel");
        }
        // params follows the parseStrings rules: JSON nulls are dropped and other values are kept
        // as text.
        field.params = parseStrings(source.optJSONArray("params"));
        JSONArray options = source.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                // Entries that are not objects are skipped, and each option and link receives the
                // field it belongs to.
                if (option != null) field.options.add(new FieldOption(option, field));
            }
        }
        JSONArray links = source.optJSONArray("links");
        if (links != null) {
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                if (link != null) field.links.add(new FieldLink(link, field));
            }
        }
        // data is an empty map when absent, never null.
        field.data = toMap(source.optJSONObject("data"));
        // decorations stays raw JSON and is null when absent.
        field.decorations = source.optJSONObject("decorations");
        field.action = parse(source.optJSONObject("action"));
        field.layout = parseLayout(source.optJSONObject("layout"));
        String padding = source.optString("padding", "");
        // An empty padding string leaves the field's padding as FormField initializes it.
        if (!padding.isEmpty()) {
            field.padding = new Padding(padding);
        }
        // Each fieldLayouts entry is both a layout and the holder of its own fields array.
        JSONArray fieldLayouts = source.optJSONArray("fieldLayouts");
        if (fieldLayouts != null) {
            for (int i = 0; i < fieldLayouts.length(); i++) {
                JSONObject layoutJson = fieldLayouts.optJSONObject(i);
                if (layoutJson == null) continue;
                FieldLayout layout = parseLayout(layoutJson);
                // Child fields inherit the footer flag and the resolved screen, but they are
                // parsed with no parent and no defaults.
                for (FormField child : parseFields(layoutJson.optJSONArray("fields"), isFooter, field.screen)) {
                    layout.containerFields.add(child);
                }
                // Layouts are added in array order, so their order on the field matches the
                // server's.
                field.fieldLayouts.add(layout);
            }
        }
        return field;
    }

    /** Reads every field object of the array (other entries are skipped); empty for null. */
    public static ArrayList<FormField> parseFields(JSONArray array, boolean isFooter, Screen screen) {
        ArrayList<FormField> fields = new ArrayList<>();
        if (array == null) return fields;
        for (int i = 0; i < array.length(); i++) {
            FormField field = parseField(array.optJSONObject(i), null, isFooter, screen, null);
            if (field != null) fields.add(field);
        }
        return fields;
    }

    /**
     * Reads a layout object: width/height ("parent", "wrap", "50%", dp number), alignXParent,
     * alignYParent, the anchor* names, anchorXAlign/anchorXTo, anchorYAlign/anchorYTo,
     * belowMultiple, visible, backgroundColor, borderColor, borderThickness, cornerRadius,
     * elevation, aspectRatio, textAlign, innerPadding. Null for a null object.
     */
    public static FieldLayout parseLayout(JSONObject json) {
        if (json == null) return null;
        FieldLayout layout = new FieldLayout();
        // Dimensions arrive as text: a numeric 50 reaches Dimension.parse as "50", just as "50%"
        // arrives as it is.
        layout.width = Dimension.parse(stringOrNull(json, "width"));
        layout.height = Dimension.parse(stringOrNull(json, "height"));
        // Alignment names are matched without regard to case; an unknown name gives null, not an
        // error.
        layout.alignXParent = enumOrNull(HorizontalAlign.class, stringOrNull(json, "alignXParent"));
        layout.alignYParent = enumOrNull(VerticalAlign.class, stringOrNull(json, "alignYParent"));
        layout.anchorLeftToLeft = stringOrNull(json, "anchorLeftToLeft");
        layout.anchorLeftToRight = stringOrNull(json, "anchorLeftToRight");
        layout.anchorRightToRight = stringOrNull(json, "anchorRightToRight");
        layout.anchorRightToLeft = stringOrNull(json, "anchorRightToLeft");
        layout.anchorTopToTop = stringOrNull(json, "anchorTopToTop");
        layout.anchorTopToBottom = stringOrNull(json, "anchorTopToBottom");
        layout.anchorBottomToBottom = stringOrNull(json, "anchorBottomToBottom");
        layout.anchorBottomToTop = stringOrNull(json, "anchorBottomToTop");
        layout.anchorXAlign = enumOrNull(XAlign.class, stringOrNull(json, "anchorXAlign"));
        layout.anchorXTo = stringOrNull(json, "anchorXTo");
        layout.anchorYAlign = enumOrNull(YAlign.class, stringOrNull(json, "anchorYAlign"));
        layout.anchorYTo = stringOrNull(json, "anchorYTo");
        JSONArray below = json.optJSONArray("belowMultiple");
        // belowMultiple is assigned only when present; otherwise the layout keeps its default
        // list.
        if (below != null) layout.belowMultiple = parseStrings(below);
        // A layout is visible unless the server sends visible false.
        layout.visible = json.optBoolean("visible", true);
        layout.backgroundColor = stringOrNull(json, "backgroundColor");
        layout.borderColor = stringOrNull(json, "borderColor");
        // A missing float key gives null, and so does one holding text that is not a number.
        layout.borderThickness = floatOrNull(json, "borderThickness");
        layout.cornerRadius = floatOrNull(json, "cornerRadius");
        layout.elevation = floatOrNull(json, "elevation");
        layout.aspectRatio = floatOrNull(json, "aspectRatio");
        layout.textAlign = enumOrNull(TextAlign.class, stringOrNull(json, "textAlign"));
        String innerPadding = stringOrNull(json, "innerPadding");
        // innerPadding is built only when the key exists and is not JSON null.
        if (innerPadding != null) layout.innerPadding = new Padding(innerPadding);
        layout.typography = fieldlayout.TypographyStyle.parse(json.optJSONObject("typography"));
        return layout;
    }

    /** The strings of the array, in order; empty for null. */
    public static ArrayList<String> parseStrings(JSONArray array) {
        ArrayList<String> strings = new ArrayList<>();
        if (array == null) return strings;
        for (int i = 0; i < array.length(); i++) {
            // JSON null entries are dropped; numbers and booleans are kept as their text, so 5
            // becomes "5".
            if (!array.isNull(i)) strings.add(array.optString(i));
        }
        return strings;
    }

    /** The object's entries as a map; nested objects and arrays are kept as they are; empty for null. */
    public static HashMap<String, Object> toMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        if (json == null) return map;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // The JSON null marker becomes a real null, so readers of the map can test with ==
            // null.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    private static void copyInto(JSONObject from, JSONObject to) throws Exception {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // put replaces an existing key, which is what lets the second copy override the first.
            to.put(key, from.get(key));
        }
    }

    private static String stringOrNull(JSONObject json, String key) {
        // A key that exists but holds JSON null is treated as absent.
        if (!json.has(key) || json.isNull(key)) return null;
        return json.optString(key);
    }

    private static Float floatOrNull(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) return null;
        // optDouble gives NaN for text that is not a number, and that is reported as null.
        double value = json.optDouble(key);
        return Double.isNaN(value) ? null : (float) value;
    }

    private static <E extends Enum<E>> E enumOrNull(Class<E> type, String raw) {
        if (raw == null) return null;
        try {
            // Upper-casing with Locale.US keeps the result stable whatever the device language; in
            // a Turkish locale a lower-case i would not turn into a plain I, and valueOf would
            // fail. Example: " center " becomes the constant named CENTER if the enum has one.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
