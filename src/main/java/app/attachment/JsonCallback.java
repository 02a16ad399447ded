/*
 * A single-method contract that delivers a result screen's JSON back to its opener.
 */
package app.attachment;

import org.json.JSONObject;

/** Receives the JSON payload a screen opened for a result sends back (e.g. a submitted form). */
public interface JsonCallback {
    void onJsonResult(JSONObject data);
}
