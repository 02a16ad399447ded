// A stand-in for the Piwik tracking client: the client's per-application object (the context, the
// stored visitor id and the HTTP client the trackers send with).
package piwik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import okhttp3.OkHttpClient;

public final class PiwikUtils {

    private static final String PREFERENCES = "piwik_tracker";
    private static final String KEY_USER_ID = "tracker.userid";

    private static PiwikUtils instance;

    private final Context context;
    private final OkHttpClient httpClient = new OkHttpClient();

    private PiwikUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The one object of the application, created on first use. */
    public static synchronized PiwikUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PiwikUtils(context);
        }
        return instance;
    }

    Context getContext() {
        return context;
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** The id of this installation, created once and kept in the preferences. */
    synchronized String getUserId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = preferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }
}
