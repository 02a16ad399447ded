/*
 * Wraps one attachment's JSON and reads every key once, in the constructor, into final fields that
 * never change afterwards. A null JSON becomes an empty object, so every field then takes its
 * empty default. The "action" object goes through ActionParser, and rawData keeps the whole JSON
 * for keys not read here.
 */
package chat;

import com.gardafen.members.sdk.data.FieldAction;

import org.json.JSONObject;

import app.attachment.ActionParser;

/**
 * A file attached to a chat message. JSON keys: "type" ("image" or "document"), "url",
 * "display_name", "description", "attachment_extension", "file_size_bytes" and "action" (what
 * opening it runs).
 */
public class Attachment {

    public final JSONObject rawData;
    public final String type;
    /** Where the file is loaded from; null when the attachment has none. */
    public final String url;
    public final String attachmentExtension;
    /** Size of the file; null when unknown. */
    public final Long fileSizeBytes;
    public final FieldAction action;
    private final String displayName;
    private final String description;

    public Attachment(JSONObject json) {
        rawData = json != null ? json : new JSONObject();
        type = rawData.optString("type");
        // isNull is true both for a missing key and for a JSON null, so either case gives a null
        // url rather than the text "null".
        url = rawData.isNull("url") ? null : rawData.optString("url");
        attachmentExtension = rawData.optString("attachment_extension");
        // A missing or JSON-null size stays null; a size that is present but is not a number reads
        // as 0 through optLong.
        fileSizeBytes = rawData.has("file_size_bytes") && !rawData.isNull("file_size_bytes")
                ? rawData.optLong("file_size_bytes") : null;
        JSONObject actionJson = rawData.optJSONObject("action");
        // A missing "action", or one that is not an object, leaves action null, so ActionParser
        // only ever sees objects.
        action = actionJson != null ? ActionParser.parse(actionJson) : null;
        // optString gives an empty string, never null, when the key is missing.
        displayName = rawData.optString("display_name");
        description = rawData.optString("description");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
