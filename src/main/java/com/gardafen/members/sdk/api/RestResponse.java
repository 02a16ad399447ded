/*
 * Passes the context and the save reply's JSON unchanged to ApiResponse and adds nothing of its
 * own.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;

import org.json.JSONObject;

/** The answer to a form screen's save request. */
public class RestResponse extends ApiResponse {
    public RestResponse(Context context, JSONObject json) {
        super(context, json);
    }
}
