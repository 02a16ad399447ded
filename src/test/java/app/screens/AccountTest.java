package app.screens;

import static org.junit.Assert.assertEquals;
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

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** The account jobs from the start, signed in: profile, card on file, consenters, agreements, images. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        fill("username", "jane.doe");
        fill("password", "Garden-Path-42");
        pressAndWait("nextButton", "MyGardafen");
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

    /** A field view of the top screen or of one of its sections. */
    private View view(String name) {
        View view = top().fieldViews.get(name);
        for (BaseScreen section : top().childControllers) {
            view = view != null ? view : section.fieldViews.get(name);
        }
        return view;
    }

    private void fill(String name, String value) {
        ((FormFieldView) view(name)).setFieldValue(value);
    }

    private void pressAndWait(String button, String screenName) throws InterruptedException {
        view(button).performClick();
        StartTest.idleUntil(() -> top() != null && screenName.equals(top().screenData.name));
        assertEquals(screenName, top().screenData.name);
    }

    /** The texts the window shows. */
    private String shown() {
        return texts(activity.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void profileIsEditedAndShown() throws Exception {
        pressAndWait("profileButton", "AccountProfileEdit");
        assertTrue(top() instanceof PhoneFaxFormFragment);
        fill("first_name", "Janet");
        fill("phone_faxes.0.phone_number", "(555) 123-4567");
        pressAndWait("saveButton", "MyGardafen");
        assertTrue(shown(), shown().contains("Janet Doe, jane.doe@example.com"));
        assertTrue(shown(), shown().contains("Phone: 5551234567"));
    }
}
