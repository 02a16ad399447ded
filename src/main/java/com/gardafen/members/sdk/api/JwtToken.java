/*
 * Reads jwt_token from a login response; an absent or empty value leaves token null, because
 * optString gives an empty string for both.
 */
package com.gardafen.members.sdk.api;

import org.json.JSONObject;

/** The JWT of a login response ("jwt_token"), sent as a Bearer Authorization header. */
public class JwtToken {
    public String token;

    public JwtToken(JSONObject data) {
        String value = data.optString("jwt_token");
        this.token = value.isEmpty() ? null : value;
    }
}
