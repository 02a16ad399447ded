/*
 * Takes the current access token and checks that the server accepts it before sign-out and refuses
 * it after. The in-memory user, the tracker's session and the stored token record must all be
 * cleared in between. A deep link that arrives while signed out leaves the login screen up, and
 * the sign-in that follows opens the linked notification settings.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.TokenRecord;

import org.junit.Test;

import screens2.LoginScreen;
import stubserver.StubServer;

/** Home's Sign out ends the session in the program and at the server; a deep link then waits for a sign-in. */
public class SignOutTest extends AppSteps {

    @Test
    public void signOutEndsTheSessionAndADeepLinkWaitsForTheNextSignIn() throws Exception {
        String token = GardafenSdk.apiClient.accessToken;
        assertEquals(200, preferencesAnswer(token));
        find(activity.getWindow().getDecorView(), "signOutButton").performClick();
        idleUntil(() -> top() instanceof LoginScreen);
        assertNull(GardafenSdk.currentUser);
        assertNull(GardafenSdk.tracker.loadUserSession());
        // executeSingle returns null when the token table has no rows left.
        assertNull(new Select().from(TokenRecord.class).executeSingle());
        assertEquals(401, preferencesAnswer(token));

        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("gardafen://link?action_type=url&mobile_url=screens/account/contact_preferences")));
        // Running the main looper's pending work makes sure the intent has been handled before the
        // check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(top() instanceof LoginScreen);

        signIn("jane.doe", "Garden-Path-42");
        idleUntil(() -> top() instanceof NotificationSettingsScreen);
        assertTrue(top() instanceof NotificationSettingsScreen);
    }

    /** The server's answer (HTTP status) to opening the notification settings with this token. */
    private static int preferencesAnswer(String token) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL(StubServer.baseUrl() + "/screens/account/contact_preferences").openConnection();
        http.setRequestProperty("Authorization", "Bearer " + token);
        // With setDoOutput, HttpURLConnection sends the "{}" body as a POST. Only the status is
        // returned; the body is never read.
        http.setDoOutput(true);
        http.getOutputStream().write("{}".getBytes());
        return http.getResponseCode();
    }
}
