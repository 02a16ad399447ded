/*
 * Reaches the member's session from outside a screen. currentSession wraps the root navigation's
 * top screen so that an action can be run there, and refreshSession renews the session tokens
 * through the shared ApiClient. The refresh makes its network call on AsyncExecutor and finishes
 * on the main thread, where it stores the tokens, hides the loading overlay and calls back, in
 * that order.
 */
package com.gardafen.members.sdk;

import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONObject;

import java.util.HashMap;

import app.attachment.TdLog;
import app.screen.BaseScreen;
import app.tasks.AsyncExecutor;

/**
 * The member's signed-in session as the screens reach it (MainActivity.sessionManager): actions
 * sent in the session's name from outside a screen, and the refresh of its tokens.
 */
public class SessionManager {

    private final MainActivity activity;

    public SessionManager(MainActivity activity) {
        this.activity = activity;
    }

    /** The session as it stands: the screen the member is on in the root navigation. */
    public Session currentSession() {
        // A snapshot: the Session keeps this screen even if the member navigates on, and holds
        // null when there is no root navigation or no top screen.
        BaseScreen top = activity.rootNavigation != null ? activity.rootNavigation.getTopScreen() : null;
        return new Session(top);
    }

    /**
     * Asks the server for new tokens (POST authentication/token_refresh with the refresh token).
     * With saveTokens the answer's jwt_token and refresh_token are stored; with showLoading the
     * loading overlay shows meanwhile; done (when given) runs on the main thread at the end.
     */
    public void refreshSession(final boolean saveTokens, final boolean showLoading, final Runnable done) {
        final ApiClient client = GardafenSdk.apiClient;
        // Without a client nothing is sent, no overlay is shown, and done runs at once on the
        // caller's thread.
        if (client == null) {
            if (done != null)
                done.run();
            return;
        }
        // The overlay is shown only when it exists, but hideLoading below is still called whenever
        // showLoading is set.
        if (showLoading && activity.loadingOverlay != null)
            activity.loadingOverlay.setVisibility(View.VISIBLE);
        AsyncExecutor.execute(new AsyncTask<Void, Void, Pair<Boolean, ?>>() {
            @Override
            protected Pair<Boolean, ?> doInBackground(Void... voids) {
                HashMap<String, Object> params = new HashMap<>();
                // With no stored refresh token the request still goes out, only without that
                // parameter.
                if (client.refreshToken != null)
                    params.put("refresh_token", client.refreshToken);
                return client.makeApiCall(ApiClient.HttpMethod.POST, "authentication/token_refresh", params, false);
            }

            @Override
            protected void onPostExecute(Pair<Boolean, ?> result) {
                // Success needs both a true flag and a JSON object body; anything else, including
                // a null result, is only logged and leaves the stored tokens as they were.
                if (result != null && result.first && result.second instanceof JSONObject) {
                    if (saveTokens)
                        client.saveTokens((JSONObject) result.second);
                } else {
                    TdLog.error(SessionManager.this, " the session's tokens were not refreshed");
                }
                if (showLoading)
                    activity.hideLoading();
                // done runs after success and failure alike, so it cannot tell whether the tokens
                // changed.
                if (done != null)
                    done.run();
            }
        });
    }

    /** One moment of the session: the screen the member is on. */
    public static class Session {
        private final BaseScreen screen;

        Session(BaseScreen screen) {
            this.screen = screen;
        }

        /** Runs the action as if the member had tapped it on the current screen. */
        public void submitAction(FieldAction action, FormField field) {
            // With no screen the action is not run and is only logged by its value.
            if (screen != null)
                screen.performAction(action, field);
            else
                TdLog.error(this, " no screen to submit " + action.value + " from");
        }
    }
}
