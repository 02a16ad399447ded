package screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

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
import stubserver.StubServer;

/** Sign in from the start: a right member reaches the home screen; a wrong password is told. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() != null && top() instanceof LoginScreen);
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    private void signIn(String username, String password) throws InterruptedException {
        BaseScreen login = top();
        ((FormFieldView) login.fieldViews.get("username")).setFieldValue(username);
        ((FormFieldView) login.fieldViews.get("password")).setFieldValue(password);
        View button = login.fieldViews.get("nextButton");
        assertNotNull(button);
        button.performClick();
    }

    @Test
    public void wrongPasswordIsToldThenRightMemberReachesHome() throws Exception {
        signIn("jane.doe", "wrong-password");
        android.widget.EditText password = ((com.gardafen.members.sdk.views.FormFieldView) top().fieldViews.get("password")).getEditText();
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        ((com.gardafen.members.sdk.views.FormFieldView) top().fieldViews.get("password")).getCloseButton().performClick();
        assertEquals(null, password.getTransformationMethod()); // the toggle shows the text
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(top() instanceof LoginScreen);
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        signIn("jane.doe", "Garden-Path-42");
        StartTest.idleUntil(() -> !(top() instanceof LoginScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
    }
}
