package fieldlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.screen.BaseScreen;
import stubserver.StubServer;

/** A screen holding one field of each family, drawn by the program; a required field's error is shown, then cleared, and the button's action runs. */
@RunWith(RobolectricTestRunner.class)
public class FieldFamiliesTest {

    private static final String SCREEN = "{\"name\":\"FieldFamilies\",\"osController\":\"SimpleFormViewController\",\"progress\":1,\"fields\":["
            + "{\"type\":\"text\",\"name\":\"intro\",\"text\":\"One of each\"},"
            + "{\"type\":\"formTextField\",\"name\":\"email\",\"title\":\"Email\"},"
            + "{\"type\":\"formCheckboxContainer\",\"name\":\"agree\",\"params\":[\"TDFieldOptionIsOptional\"],\"options\":[{\"type\":\"formCheckbox\",\"name\":\"agree\",\"text\":\"I agree\"}]},"
            + "{\"type\":\"formRadioButtons\",\"name\":\"contact\",\"params\":[\"TDFieldOptionIsOptional\"],\"options\":[{\"name\":\"phone\",\"text\":\"Phone\",\"value\":\"phone\"},{\"name\":\"mail\",\"text\":\"Mail\",\"value\":\"mail\"}]},"
            + "{\"type\":\"select\",\"name\":\"state\",\"title\":\"State\",\"params\":[\"TDFieldOptionIsOptional\"],\"options\":[{\"text\":\"Ohio\",\"value\":\"OH\"},{\"text\":\"Utah\",\"value\":\"UT\"}]},"
            + "{\"type\":\"datePicker\",\"name\":\"date_of_birth\",\"title\":\"Date of birth\",\"params\":[\"TDFieldOptionIsOptional\"]},"
            + "{\"type\":\"callToActionButton\",\"name\":\"go\",\"title\":\"Go\",\"action\":{\"type\":\"screen\",\"value\":\"ActivationAccount\",\"needsValidation\":true}}"
            + "]}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> StartTest.top(activity) != null && "AuthorizationLogin".equals(StartTest.top(activity).screenData.name));
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    @Test
    public void eachFamilyIsDrawnAndTheButtonRunsOnceTheFormIsValid() throws Exception {
        GardafenSdk.tracker.saveScreen(new Screen(new JSONObject(SCREEN)));
        StartTest.top(activity).performAction(new FieldAction("screen", "FieldFamilies"), null);
        StartTest.idleUntil(() -> "FieldFamilies".equals(StartTest.top(activity).screenData.name) && !activity.rootNavigation.animating);
        BaseScreen form = StartTest.top(activity);
        for (String name : new String[] {"intro", "email", "agree", "contact", "state", "date_of_birth", "go"}) {
            assertNotNull(name, form.fieldViews.get(name));
            System.out.println(name + ": " + form.fieldViews.get(name).getClass().getSimpleName());
        }

        FormFieldView email = (FormFieldView) form.fieldViews.get("email");
        form.fieldViews.get("go").performClick();
        StartTest.idleUntil(() -> email.isErrorStatus());
        assertTrue(email.isErrorStatus());
        assertEquals(form, StartTest.top(activity));

        email.setFieldValue("jane@example.org");
        form.fieldViews.get("go").performClick();
        StartTest.idleUntil(() -> StartTest.top(activity) != form && !activity.rootNavigation.animating);
        assertFalse(email.isErrorStatus());
        assertEquals("ActivationAccount", StartTest.top(activity).screenData.name);
    }
}
