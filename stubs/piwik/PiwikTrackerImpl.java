// A stand-in for the Piwik tracking client: the settings of a tracker (the tracking URL, the site id
// and the tracker's name); build makes the tracker.
package piwik;

import java.net.MalformedURLException;
import java.net.URL;

public class PiwikTrackerImpl {

    private final String apiUrl;
    private final int siteId;
    private final String trackerName;

    public PiwikTrackerImpl(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }

    /** The tracker sending to the URL; throws when the URL is malformed. */
    public PiwikTracker build(PiwikUtils piwik) throws MalformedURLException {
        new URL(apiUrl);
        return new PiwikTracker(piwik, apiUrl, siteId, trackerName);
    }
}
