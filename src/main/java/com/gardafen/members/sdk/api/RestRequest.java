package com.gardafen.members.sdk.api;

/** The params a form screen sends to save its values. */
public class RestRequest extends ApiRequest {
    public RestRequest() {
        super();
    }
}
