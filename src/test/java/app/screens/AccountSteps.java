package app.screens;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.gardafen.members.sdk.views.FormFieldView.FormStatus;
import org.robolectric.shadows.ShadowDialog;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import app.viewcontroller.FormValidator;
import com.gardafen.members.sdk.data.FormField;
import screens2.LoginScreen;
import stubserver.StubServer;

/**
 * The start for the account jobs (issue 13): the server stand-in, the app, signed in as jane.doe on
 * the home screen; and the steps a member takes. Each job is its own test class (its own JVM: the
 * program keeps its state in statics).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountSteps {

    private static int port;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // a fresh server for each test, on the port of the class's first: the program keeps its base URL in statics
        port = StubServer.start(port);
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

    protected BaseScreen top() {
        return StartTest.top(activity);
    }

    /** A field view of the top screen or of one of its sections. */
    protected View view(String name) {
        View view = top().fieldViews.get(name);
        for (BaseScreen section : top().childControllers) {
            view = view != null ? view : section.fieldViews.get(name);
        }
        return view;
    }

    protected void fill(String name, String value) {
        ((FormFieldView) view(name)).setFieldValue(value);
    }

    protected void pressAndWait(String button, String screenName) throws InterruptedException {
        view(button).performClick();
        StartTest.idleUntil(() -> top() != null && screenName.equals(top().screenData.name));
        assertEquals(screenName, top().screenData.name);
    }

    /** The first view under the given one that passes the test. */
    protected static View find(View view, java.util.function.Predicate<View> test) {
        View found = test.test(view) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), test);
        }
        return found;
    }

    /** The message of the error dialog shown last; the dialog is closed. */
    protected String error() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** The texts the window shows. */
    protected String shown() {
        return texts(activity.getWindow().getDecorView());
    }

    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The error FormValidator gives each invalid field of the top screen. */
    protected java.util.Map<String, String> invalid() {
        java.util.Map<String, String> errors = new java.util.HashMap<>();
        for (FormField field : new FormValidator(top()).getInvalidFields()) {
            FormStatus status = ((com.gardafen.members.sdk.views.FormFieldView) field.view).getFormStatus();
            errors.put(field.name, ((FormStatus.Error) status).getMessage());
        }
        return errors;
    }
}
