// A stand-in for the video service's statistics reporter: only the callback through which call
// statistics reach the app.
package app.video;

import java.util.HashMap;

public final class StatsReporter {
    private StatsReporter() {
    }

    /** Receives one statistics payload (conference_statistic entries or a video log record). */
    public interface StatsCallback {
        void onStats(HashMap<String, Object> stats);
    }
}
