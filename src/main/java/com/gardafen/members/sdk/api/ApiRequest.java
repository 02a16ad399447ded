/*
 * Collects request values in one params map, also reached as values and urlParams because all
 * three fields hold the same map object, so a put through any of them shows in the others. merge,
 * addParams and addData all flatten a JSON object into that map, while body keeps its own entries.
 * copy makes new maps but shares the entries' values and the screen.
 */
package com.gardafen.members.sdk.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import app.screen.BaseScreen;

/**
 * The parameters of a request to the server. Each screen keeps the request of its flow; its params
 * go out with every url action (in the query for GET, in the JSON body for POST).
 */
public class ApiRequest {
    public HashMap<String, Object> params = new HashMap<>();
    /** The params under the name some callers use. */
    public HashMap<String, Object> values = params;
    /** The params under the name the list screens use: they go in the url query of a GET. */
    public HashMap<String, Object> urlParams = params;
    /** Values added to the request body only. */
    public HashMap<String, Object> body = new HashMap<>();
    /** The screen the request was built for (see attachScreen). */
    public BaseScreen screen;

    public ApiRequest() {
    }

    /** A new request with copies of this one's params and body. */
    public ApiRequest copy() {
        // The new request's values and urlParams point at its own new params map, not at this
        // one's.
        ApiRequest copy = new ApiRequest();
        copy.params.putAll(params);
        copy.body.putAll(body);
        copy.screen = screen;
        return copy;
    }

    /** Adds every entry of the object (for example a previous response's payload) to the params. */
    public void merge(JSONObject payload) {
        putAll(payload);
    }

    /** Adds every entry of the object to the params. */
    public void addParams(JSONObject object) {
        putAll(object);
    }

    /** Adds every entry of an action's data to the params. */
    public void addData(JSONObject data) {
        putAll(data);
    }

    /** Remembers the screen the request is sent for. */
    public void attachScreen(BaseScreen screen) {
        this.screen = screen;
    }

    private void putAll(JSONObject object) {
        if (object == null) return;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            // A JSON null becomes a Java null entry, and a key already present is overwritten:
            // {"id": 5} followed by {"id": null} leaves id mapped to null.
            params.put(key, value == JSONObject.NULL ? null : value);
        }
    }
}
