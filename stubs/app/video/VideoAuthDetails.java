// A stand-in for the video service's room credentials: it keeps the consult's video_auth_details
// object from the screen data as the server sent it.
package app.video;

import org.json.JSONObject;

public final class VideoAuthDetails {
    private final JSONObject json;

    private VideoAuthDetails(JSONObject json) {
        this.json = json;
    }

    /** Null when there are no details at all. */
    public static VideoAuthDetails fromJson(JSONObject json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        return new VideoAuthDetails(json);
    }

    public JSONObject getJson() {
        return json;
    }
}
