/*
 * Renders values as JSON text for requests sent to the server.
 */
package json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/** JSON text of values sent to the server (request bodies and headers). */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The JSON text of a JSONObject, JSONArray, Map or Collection (nested values wrapped as
     * JSON); a string is quoted; null gives "null".
     */
    public static String toJsonString(final Object value) {
        // JSONObject.NULL is rendered the same as a Java null.
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof Map) {
            // The map's values are wrapped as JSON, so nested maps and lists become objects and
            // arrays.
            return new JSONObject((Map<?, ?>) value).toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        if (value instanceof String) {
            // quote adds the surrounding quotes and escapes, so a"b becomes "a\"b".
            return JSONObject.quote((String) value);
        }
        final Object wrapped = JSONObject.wrap(value);
        // Other values go through wrap, so 42 gives "42" and true gives "true"; values wrap cannot
        // convert give "null".
        return wrapped == null ? "null" : wrapped.toString();
    }
}
