/*
 * Drives the account screens end to end under Robolectric against StubServer: activation with a
 * code, sign-up with a username check and an employer search, push registration after activation,
 * password change, the inactivity sign-out and identity capture. Each step clicks or fills a view
 * of top(), which counts a modal as the top screen. It then waits with await until the next screen
 * or server answer appears. The server's state is checked from outside, either over HTTP through
 * signInAnswer or through the push registrations that HomeAndSettings records. The Firebase token
 * is planted by reflection and cleared again in a finally block.
 */
package screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import app.screen.DelayedRefreshScreen;
import app.screens.AppSteps;
import app.screens.PasswordChangeScreen;
import app.screens.SignUpScreen;
import stubserver.HomeAndSettings;
import stubserver.StubServer;

/** The account jobs from the start: each one as a member goes through it. */
public class AccountJobsTest extends AppSteps {

    @Override
    protected String[] member() {
        // No member is supplied, so each test activates, signs up or signs in by itself.
        return null;
    }

    /** The top screen, or the modal shown over it. */
    @Override
    protected BaseScreen top() {
        // The fields and buttons the tests touch live on a modal when one is shown over the
        // screen, so every lookup and wait goes through this; if top, its navigation or the modal
        // is null, the plain top screen is returned.
        BaseScreen top = super.top();
        return top != null && top.navigation != null && top.navigation.modalScreen != null
                ? top.navigation.modalScreen : top;
    }

    /** Lets time pass (animations, the pause after typing, the server's answers) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each of 100 ms of main-looper time (40 s of app time in all) plus 25
        // ms of real sleep (about 10 s of wall time), so that threads talking to the server can
        // answer. It does not fail when the condition never holds; the assert that follows catches
        // that.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // A final 500 ms runs even when the condition already held, so that animations and posted
        // work after the change finish before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void signIn(String password) throws InterruptedException {
        signIn("jane.doe", password);
        await(() -> !(top() instanceof LoginScreen));
    }

    @Test
    public void activateWithACodeOpensTheFilledSignUp() throws Exception {
        view("activateButton").performClick();
        await(() -> top() instanceof ActivationScreen && !(top() instanceof LoginScreen));
        // The code and the date of birth (month/day/year) must match an activation the server
        // knows; that match is what prefills the sign-up checked below.
        fill("activation_code", "GF4821-7730");
        fill("date_of_birth", "09/30/1990");
        view("nextButton").performClick();
        await(() -> top() instanceof SignUpScreen);
        assertEquals("ActivationAccountCode", top().screenData.name);
        assertEquals("Pat", ((FormFieldView) top().fieldViews.get("first_name")).getFieldValue());
    }

    @Test
    public void signUpChecksTheUsernameAndFindsTheEmployer() throws Exception {
        view("signUpButton").performClick();
        await(() -> top() instanceof SignUpScreen);
        // The create button is fetched once and clicked again after the employer search, so the
        // test relies on the search returning to this same sign-up view.
        View create = top().fieldViews.get("signUpButton");
        fill("first_name", "Robin");
        fill("last_name", "Park");
        fill("date_of_birth", "02/14/1992");
        fill("password", "Maple-Leaf-9");
        // A username the server already has: after the typing pause, the check shows an error
        // dialog and keeps create disabled.
        fill("username", "jane.doe");
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(!create.isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        // The error dialog is dismissed first, so the later isShowing check on the latest dialog
        // looks at that same dialog and shows that no new one appeared.
        fill("username", "robin.park@example.com");
        await(create::isEnabled);
        assertTrue(create.isEnabled());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // a free name: no error

        view("findEmployerButton").performClick();
        await(() -> top() instanceof EmployerSearchScreen);
        fill("term", "north");
        // The results are the first ListView in the search screen's view tree, and the term yields
        // two rows.
        ListView list = (ListView) find(top().getScreenView(), v -> v instanceof ListView);
        await(() -> list.getCount() == 2);
        // Taps the second row (position 1, id 1); choosing it returns to sign-up with the employer
        // name filled in.
        list.performItemClick(list, 1, 1);
        await(() -> top() instanceof SignUpScreen);
        assertEquals("Northwind Traders", ((FormFieldView) top().fieldViews.get("employer_name")).getFieldValue());

        create.performClick();
        // Creating the account first shows the delayed-refresh screen named AllSet, which then
        // gives way to home.
        await(() -> top() instanceof DelayedRefreshScreen);
        assertEquals("AllSet", top().screenData.name);
        await(() -> !(top() instanceof DelayedRefreshScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
        // No Firebase token was planted in this test, so the server must have recorded no push
        // registration.
        assertTrue("no token, no push registration", HomeAndSettings.pushRegistrations().isEmpty());
    }

    /** After an activation the all-set screen registers the device with the token Firebase gave, then goes home. */
    @Test
    public void afterAnActivationTheAllSetScreenRegistersForPush() throws Exception {
        // Reuses the whole activation test as setup, ending on the prefilled sign-up.
        activateWithACodeOpensTheFilledSignUp();
        View create = top().fieldViews.get("signUpButton");
        fill("password", "Maple-Leaf-9");
        fill("username", "pat.quinn@example.com");
        await(create::isEnabled);
        // The token is planted before create is clicked, because registration happens on the
        // all-set screen that follows; the finally block clears it even if a click or an assert
        // throws, so no later test sees it.
        firebaseToken("device-token-7");
        try {
            create.performClick();
            await(() -> top() instanceof DelayedRefreshScreen);
            // Waits for both the recorded registration and the departure from the all-set screen,
            // because the assertions below need both.
            await(() -> !HomeAndSettings.pushRegistrations().isEmpty() && !(top() instanceof DelayedRefreshScreen));
        } finally {
            firebaseToken(null);
        }
        assertEquals("device-token-7", HomeAndSettings.pushRegistrations().get(0).get("token"));
        assertEquals("MyGardafenViewController", top().screenData.osController);
    }

    /**
     * Firebase's token service (outside) answers with the device's token: the library keeps it in its
     * store as FirebaseInstanceId does with the service's answer; null takes it away again.
     */
    private static void firebaseToken(String token) throws Exception {
        // Called only for its effect: it ensures the instance exists before the store field is
        // read with get(null), which works only on a static field.
        FirebaseInstanceId.getInstance();
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        // Both methods are looked up by exact parameter lists, three strings to delete and five to
        // save; if the library changes them, getDeclaredMethod throws NoSuchMethodException and
        // the test fails before any click.
        Method method = token == null
                ? store.getClass().getDeclaredMethod("deleteToken", String.class, String.class, String.class)
                : store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        if (token == null) method.invoke(store, "", sender, "*");
        else method.invoke(store, "", sender, "*", token, "1");
    }

    @Test
    public void changeThePassword() throws Exception {
        fillPasswordChange();
        view("passwordButton").performClick();
        // The change is sent in the background, so the test polls the server until the new
        // password works and then checks that the old one gets 401.
        await(() -> signInAnswer("Garden-Gate-43") == 200);
        assertEquals(200, signInAnswer("Garden-Gate-43"));
        assertEquals(401, signInAnswer("Garden-Path-42"));
    }

    @Test
    public void passwordChangesAfterTheQuestionWasTriedUnanswered() throws Exception {
        fillPasswordChange();
        // The question button is pressed and left unanswered before the password button; the
        // change must still go through.
        view("questionButton").performClick();
        view("passwordButton").performClick();
        await(() -> signInAnswer("Garden-Gate-43") == 200);
        assertEquals(200, signInAnswer("Garden-Gate-43"));
    }

    @Test
    public void inactivityWarnsThenSignsOut() throws Exception {
        // Without auto-scheduling, alarms set by the session timer would not fire when looper time
        // advances.
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true); // alarms go off as the clock passes them
        signIn("Garden-Path-42");
        // After 14 idle minutes the warning dialog must appear while the member is still on the
        // home screen, which is checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The message is compared as a prefix through shows(), so whatever follows "session will
        // end at " is not checked.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your "
                + app.service.SessionNotifications.getAppName(activity) + " session will end at "));
        assertEquals("MyGardafenViewController", top().screenData.osController);

        // One more minute, 15 in all, ends the session: the sign-in screen returns and the SDK's
        // current user is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> top() instanceof LoginScreen);
        assertTrue(top() instanceof LoginScreen);
        assertNull(com.gardafen.members.sdk.GardafenSdk.currentUser);
    }

    @Test
    public void verifyIdentityWithTheIdCapture() throws Exception {
        signIn("Garden-Path-42");
        view("verifyIdentityButton").performClick();
        // The click must start the capture activity for a result; the intent comes from
        // Robolectric's record of started activities.
        android.content.Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.ixsafen.android.sdk.capture.CaptureActivity", capture.getComponent().getClassName());
        // Answers the capture with RESULT_OK and no data intent; that alone must turn the status
        // text to verified.
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        await(() -> shows(activity.getWindow().getDecorView(), "Identity: verified"));
        assertTrue(shows(activity.getWindow().getDecorView(), "Identity: verified"));
    }

    /** Whether a text the view shows starts with the text. */
    private static boolean shows(View view, String text) {
        // Matches by prefix against every text that texts() collects under the view, so one
        // matching label anywhere in the tree is enough.
        return texts(view).stream().anyMatch(shown -> shown.startsWith(text));
    }

    /** The server's answer to a sign-in of jane.doe with this password (its HTTP status). */
    /** Signed in, the password change opened and filled with the old and the new password. */
    private void fillPasswordChange() throws InterruptedException {
        signIn("Garden-Path-42");
        view("changePasswordButton").performClick();
        await(() -> top() instanceof PasswordChangeScreen);
        fill("old_password", "Garden-Path-42");
        fill("password", "Garden-Gate-43");
        fill("password_confirmation", "Garden-Gate-43");
    }

    private static int signInAnswer(String password) {
        try {
            // Sends the credentials as JSON, and setDoOutput makes the request a POST; the
            // password is pasted in unescaped, so it must contain no quote or backslash.
            java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                    new java.net.URL(StubServer.baseUrl() + "/authentication/login").openConnection();
            http.setDoOutput(true);
            http.getOutputStream().write(("{\"username\":\"jane.doe\",\"password\":\"" + password + "\"}").getBytes());
            // A 401 comes back as a status rather than an exception; only I/O failures, such as a
            // refused connection, become an AssertionError.
            return http.getResponseCode();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
