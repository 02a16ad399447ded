/*
 * Holds one link span inside a field's text, read from JSON and tied to the field that shows it.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/**
 * A link inside a field's text: the part of the text shown as the link (string) and where it goes
 * (url). The url "http://bold" marks text to draw in bold instead of a link.
 */
public class FieldLink {
    public String string;
    public String url;
    /** The field whose text holds the link. */
    public FormField field;

    /** Reads {"string": ..., "url": ...}; "text" is accepted for the string. */
    public FieldLink(JSONObject json, FormField field) {
        // "string" wins over "text", which is read only as its fallback; with neither key the
        // result is "", e.g. {"text":"Terms"} gives "Terms".
        this.string = json.optString("string", json.optString("text", ""));
        // An absent url and a JSON-null url both give null.
        this.url = json.isNull("url") ? null : json.optString("url", null);
        this.field = field;
    }
}
