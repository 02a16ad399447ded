/*
 * Carries a failed call's status code and message in public fields that callers may change; for
 * code 404 and message "Not found", toString gives ApiError(404): Not found.
 */
package com.gardafen.members.sdk.api;

/**
 * A failed server call: the HTTP status (or 500 for a failure without one) and the message to show,
 * usually the body's "error" field. An empty message marks a call that was cancelled.
 */
public class ApiError {
    public int code;
    public String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ApiError(" + code + "): " + message;
    }
}
