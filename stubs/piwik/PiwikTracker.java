// A stand-in for the Piwik tracking client: a tracker queues the tracking requests given to it and
// sends them to the tracking URL (GET with the request's parameters) on a background thread,
// either when dispatch is called or a few seconds after a request is queued.
package piwik;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class PiwikTracker {

    private static final String TAG = "PiwikTracker";
    /** Seconds a queued request waits before the tracker sends it by itself. */
    private static final long DISPATCH_INTERVAL_SECONDS = 5;

    private final PiwikUtils piwik;
    private final String apiUrl;
    private final int siteId;
    private final String name;
    private final List<Map<String, String>> queue = new ArrayList<>();
    private final Random random = new Random();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "piwik-dispatch");
            thread.setDaemon(true);
            return thread;
        }
    });
    private boolean dispatchScheduled;

    PiwikTracker(PiwikUtils piwik, String apiUrl, int siteId, String name) {
        this.piwik = piwik;
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.name = name;
    }

    /** The id that identifies this installation in every request. */
    public String getUserId() {
        return piwik.getUserId();
    }

    /** Sends every queued request now, on the tracker's thread. */
    public void dispatch() {
        executor.execute(this::sendQueued);
    }

    /** Adds the site, visitor and cache-busting parameters and queues the request. */
    public void track(Map<String, String> params) {
        String userId = getUserId();
        params.put("idsite", String.valueOf(siteId));
        params.put("rec", "1");
        params.put("apiv", "1");
        params.put("uid", userId);
        params.put("_id", userId.replace("-", "").substring(0, 16));
        params.put("rand", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        // the app's own URL: the screen's path for a screen view
        String path = params.get("action_name");
        params.put("url", "http://" + piwik.getContext().getPackageName() + "/" + (path != null ? path : ""));
        synchronized (queue) {
            queue.add(params);
            if (!dispatchScheduled) {
                dispatchScheduled = true;
                // Fixed at five seconds, unlike the Piwik SDK, which waits two minutes by default
                // and lets setDispatchInterval change it.
                executor.schedule(this::sendQueued, DISPATCH_INTERVAL_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private void sendQueued() {
        List<Map<String, String>> pending;
        synchronized (queue) {
            pending = new ArrayList<>(queue);
            queue.clear();
            dispatchScheduled = false;
        }
        HttpUrl base = HttpUrl.parse(apiUrl);
        if (base == null) {
            Log.e(TAG, name + ": cannot send to " + apiUrl);
            return;
        }
        for (Map<String, String> params : pending) {
            HttpUrl.Builder url = base.newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
            Request request = new Request.Builder().url(url.build()).get().build();
            try (Response response = piwik.getHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, name + ": tracking request failed with " + response.code());
                }
            } catch (Exception e) {
                Log.e(TAG, name + ": tracking request failed: " + e);
            }
        }
    }
}
