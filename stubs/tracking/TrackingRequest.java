// A stand-in for the Piwik tracking client: one tracking request (a screen view or an event with
// its custom dimensions), handed to a tracker by with.
package tracking;

import java.util.LinkedHashMap;
import java.util.Map;

import piwik.PiwikTracker;

public final class TrackingRequest {

    private final Map<String, String> params = new LinkedHashMap<>();

    private TrackingRequest() {
    }

    /** A new, empty request. */
    public static TrackingRequest track() {
        return new TrackingRequest();
    }

    /** Sets custom dimension index to value. */
    public TrackingRequest dimension(int index, String value) {
        params.put("dimension" + index, value);
        return this;
    }

    /** Makes the request a screen view of the given path. */
    public TrackingRequest screen(String path) {
        params.put("action_name", path);
        return this;
    }

    /** Makes the request an event of the category and action. */
    public TrackingRequest event(String category, String action) {
        params.put("e_c", category);
        params.put("e_a", action);
        return this;
    }

    /** The event's name (label). */
    public TrackingRequest name(String name) {
        if (name != null) {
            params.put("e_n", name);
        }
        return this;
    }

    /** Hands the request to the tracker, which sends it. */
    public void with(PiwikTracker tracker) {
        tracker.track(new LinkedHashMap<>(params));
    }
}
