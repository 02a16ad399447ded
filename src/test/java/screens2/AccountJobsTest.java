package screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import app.screen.DelayedRefreshScreen;
import app.screens.PasswordChangeScreen;
import app.screens.SignUpScreen;
import stubserver.HomeAndSettings;
import stubserver.StubServer;

/** The account jobs of issue 8 from the start: each one as a member goes through it. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static int port;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // the program's statics outlive a test in this JVM: the server keeps its port, the store starts over
        port = StubServer.start(port);
        com.gardafen.members.sdk.GardafenSdk.tracker = null;
        com.gardafen.members.sdk.GardafenSdk.activeFragment = null;
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> top() instanceof LoginScreen);
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    private BaseScreen top() {
        BaseScreen top = StartTest.top(activity);
        return top != null && top.navigation != null && top.navigation.modalScreen != null
                ? top.navigation.modalScreen : top;
    }

    /** Lets time pass (animations, the pause after typing, the server's answers) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void type(String field, String value) {
        ((FormFieldView) top().fieldViews.get(field)).setFieldValue(value);
    }

    /** The view of a field of the top screen or of one of its sections. */
    private View view(String name) {
        View view = top().fieldViews.get(name);
        for (BaseScreen section : top().childControllers) {
            if (view == null) view = section.fieldViews.get(name);
        }
        return view;
    }

    private void press(String button) {
        view(button).performClick();
    }

    private void signIn(String password) throws InterruptedException {
        type("username", "jane.doe");
        type("password", password);
        press("nextButton");
        await(() -> ShadowDialog.getLatestDialog() != null || !(top() instanceof LoginScreen));
    }

    @Test
    public void anEmptyPasswordIsRefused() throws Exception {
        signIn("");
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(top() instanceof LoginScreen);
    }

    @Test
    public void activateWithACodeOpensTheFilledSignUp() throws Exception {
        press("activateButton");
        await(() -> top() instanceof ActivationScreen && !(top() instanceof LoginScreen));
        type("activation_code", "GF4821-7730");
        type("date_of_birth", "09/30/1990");
        press("nextButton");
        await(() -> top() instanceof SignUpScreen);
        assertEquals("ActivationAccountCode", top().screenData.name);
        assertEquals("Pat", ((FormFieldView) top().fieldViews.get("first_name")).getFieldValue());
    }

    @Test
    public void signUpChecksTheUsernameAndFindsTheEmployer() throws Exception {
        press("signUpButton");
        await(() -> top() instanceof SignUpScreen);
        View create = top().fieldViews.get("signUpButton");
        type("first_name", "Robin");
        type("last_name", "Park");
        type("date_of_birth", "02/14/1992");
        type("password", "Maple-Leaf-9");
        type("username", "jane.doe");
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(!create.isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        type("username", "robin.park@example.com");
        await(create::isEnabled);
        assertTrue(create.isEnabled());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // a free name: no error

        press("findEmployerButton");
        await(() -> top() instanceof EmployerSearchScreen);
        type("term", "north");
        ListView list = findList(top().getScreenView());
        await(() -> list.getCount() == 2);
        list.performItemClick(list, 1, 1);
        await(() -> top() instanceof SignUpScreen);
        assertEquals("Northwind Traders", ((FormFieldView) top().fieldViews.get("employer_name")).getFieldValue());

        create.performClick();
        await(() -> top() instanceof DelayedRefreshScreen);
        assertEquals("AllSet", top().screenData.name);
        await(() -> !(top() instanceof DelayedRefreshScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
        assertTrue("no token, no push registration", HomeAndSettings.pushRegistrations().isEmpty());
    }

    /** After an activation the all-set screen registers the device with the token Firebase gave, then goes home. */
    @Test
    public void afterAnActivationTheAllSetScreenRegistersForPush() throws Exception {
        activateWithACodeOpensTheFilledSignUp();
        View create = top().fieldViews.get("signUpButton");
        type("password", "Maple-Leaf-9");
        type("username", "pat.quinn@example.com");
        await(create::isEnabled);
        firebaseToken("device-token-7");
        try {
            create.performClick();
            await(() -> top() instanceof DelayedRefreshScreen);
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
        FirebaseInstanceId.getInstance();
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        Method method = token == null
                ? store.getClass().getDeclaredMethod("deleteToken", String.class, String.class, String.class)
                : store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        if (token == null) method.invoke(store, "", sender, "*");
        else method.invoke(store, "", sender, "*", token, "1");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void changeThePassword() throws Exception {
        signIn("Garden-Path-42");
        press("changePasswordButton");
        await(() -> top() instanceof PasswordChangeScreen);
        type("old_password", "Garden-Path-42");
        type("password", "Garden-Gate-43");
        type("password_confirmation", "Garden-Gate-43");
        press("passwordButton");
        await(() -> signInAnswer("Garden-Gate-43") == 200);
        assertEquals(200, signInAnswer("Garden-Gate-43"));
        assertEquals(401, signInAnswer("Garden-Path-42"));
    }

    @Test
    public void inactivityWarnsThenSignsOut() throws Exception {
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true); // alarms go off as the clock passes them
        signIn("Garden-Path-42");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your "
                + app.service.SessionNotifications.getAppName(activity) + " session will end at "));
        assertEquals("MyGardafenViewController", top().screenData.osController);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> top() instanceof LoginScreen);
        assertTrue(top() instanceof LoginScreen);
        assertNull(com.gardafen.members.sdk.GardafenSdk.currentUser);
    }

    @Test
    public void verifyIdentityWithTheIdCapture() throws Exception {
        signIn("Garden-Path-42");
        press("verifyIdentityButton");
        android.content.Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.ixsafen.android.sdk.capture.CaptureActivity", capture.getComponent().getClassName());
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        await(() -> shows(activity.getWindow().getDecorView(), "Identity: verified"));
        assertTrue(shows(activity.getWindow().getDecorView(), "Identity: verified"));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().startsWith(text)) return true;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The server's answer to a sign-in of jane.doe with this password (its HTTP status). */
    private static int signInAnswer(String password) {
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                    new java.net.URL(StubServer.baseUrl() + "/authentication/login").openConnection();
            http.setDoOutput(true);
            http.getOutputStream().write(("{\"username\":\"jane.doe\",\"password\":\"" + password + "\"}").getBytes());
            return http.getResponseCode();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
