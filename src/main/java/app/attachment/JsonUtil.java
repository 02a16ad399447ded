/*
 * Moves data between org.json trees and plain Java collections in both directions. toMap and
 * toList walk an object or array and call fromJson on every value, which recurses back into them
 * for nested containers. wrapJson does the reverse walk by itself, recursing on map values,
 * collection items and array elements. Null input never throws: it gives an empty container or
 * JSONObject.NULL.
 */
package app.attachment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts between org.json values and plain Java maps and lists (nested objects become
 * HashMaps, nested arrays ArrayLists, JSON null becomes null) and back.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /** The object's entries as a map; an empty map for null. */
    public static HashMap<String, Object> toMap(final JSONObject json) {
        final HashMap<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // A JSON null becomes a null map value, so containsKey stays true for that key while
            // get returns null.
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    /** The array's items as a list; an empty list for null. */
    public static ArrayList<Object> toList(final JSONArray array) {
        final ArrayList<Object> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.opt(i)));
        }
        return list;
    }

    private static Object fromJson(final Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    /**
     * The value as JSON: maps become JSONObjects, collections and arrays JSONArrays (nested ones
     * too), null JSONObject.NULL; numbers, strings, booleans and JSON values stay as they are.
     */
    public static Object wrapJson(final Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        // JSONObject.NULL is returned as itself, so wrapping the output of wrapJson again gives
        // back the same value.
        if (value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL) {
            return value;
        }
        try {
            if (value instanceof Map) {
                final JSONObject json = new JSONObject();
                for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys become text through String.valueOf, so an Integer key 1 becomes "1" and
                    // a null key becomes "null".
                    json.put(String.valueOf(entry.getKey()), wrapJson(entry.getValue()));
                }
                return json;
            }
            if (value instanceof Collection) {
                final JSONArray array = new JSONArray();
                for (final Object item : (Collection<?>) value) {
                    array.put(wrapJson(item));
                }
                return array;
            }
            // Reflection also covers primitive arrays, which the Collection check misses: an int[]
            // {1, 2} becomes [1,2].
            if (value.getClass().isArray()) {
                final JSONArray array = new JSONArray();
                for (int i = 0; i < Array.getLength(value); i++) {
                    array.put(wrapJson(Array.get(value, i)));
                }
                return array;
            }
        } catch (org.json.JSONException e) {
            // When a put throws, only the container at this level becomes JSONObject.NULL; inner
            // levels catch their own errors, and the parent keeps its other entries.
            TdLog.error(JsonUtil.class, "wrapJson: " + e.getMessage());
            return JSONObject.NULL;
        }
        // Everything else goes to JSONObject.wrap; if that gives null, the value's text is stored
        // instead.
        final Object wrapped = JSONObject.wrap(value);
        return wrapped != null ? wrapped : value.toString();
    }
}
