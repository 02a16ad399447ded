/*
 * Saves a hand-made screen with one field of each type to the tracker, opens it with a screen
 * action, and checks that every named field got a view. It then checks validation on the Go
 * button. With the email empty, the press marks the email in error and stays on the form. Once the
 * email is filled, the press clears the error and moves to the action's target screen.
 */
package fieldlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import org.json.JSONObject;
import org.junit.Test;

import app.screen.BaseScreen;
import app.screens.AppSteps;

/** A screen holding one field of each family, drawn by the program; a required field's error is shown, then cleared, and the button's action runs. */
public class FieldFamiliesTest extends AppSteps {

    /**
     * Every field except intro, email and the button carries TDFieldOptionIsOptional, so email is
     * the only input that can block the press. needsValidation on the button's action makes the
     * press validate first.
     */
    private static final String SCREEN = "{\"name\":\"FieldFamilies\",\"osController\":\"SimpleFormViewController\",\"progress\":1,\"fields\":["
            + "{\"type\":\"text\",\"name\":\"intro\",\"text\":\"One of each\"},"
            + "{\"type\":\"formTextField\",\"name\":\"email\",\"title\":\"Email\"},"
            + "{\"type\":\"formCheckboxContainer\",\"name\":\"agree\",\"params\":[\"TDFieldOptionIsOptional\"],\"options\":[{\"type\":\"formCheckbox\",\"name\":\"agree\",\"text\":\"I agree\"}]},"
            + "{\"type\":\"formRadioButtons\",\"name\":\"contact\",\"params\":[\"TDFieldOptionIsOptional\"],\"options\":[{\"name\":\"phone\",\"text\":\"Phone\",\"value\":\"phone\"},{\"name\":\"mail\",\"text\":\"Mail\",\"value\":\"mail\"}]},"
            + "{\"type\":\"select\",\"name\":\"state\",\"title\":\"State\",\"params\":[\"TDFieldOptionIsOptional\"],\"options\":[{\"text\":\"Ohio\",\"value\":\"OH\"},{\"text\":\"Utah\",\"value\":\"UT\"}]},"
            + "{\"type\":\"datePicker\",\"name\":\"date_of_birth\",\"title\":\"Date of birth\",\"params\":[\"TDFieldOptionIsOptional\"]},"
            + "{\"type\":\"callToActionButton\",\"name\":\"go\",\"title\":\"Go\",\"action\":{\"type\":\"screen\",\"value\":\"ActivationAccount\",\"needsValidation\":true}}"
            + "]}";

    @Override
    protected String[] member() {
        // No member is given, so no one is signed in before the test begins.
        return null;
    }

    @Test
    public void eachFamilyIsDrawnAndTheButtonRunsOnceTheFormIsValid() throws Exception {
        // The screen is saved first, so the screen action can find it by the name FieldFamilies.
        GardafenSdk.tracker.saveScreen(new Screen(new JSONObject(SCREEN)));
        top().performAction(new FieldAction("screen", "FieldFamilies"), null);
        // The wait also covers the root navigation's animation, so the form's views are in place
        // before they are looked up.
        idleUntil(() -> "FieldFamilies".equals(top().screenData.name) && !activity.rootNavigation.animating);
        BaseScreen form = top();
        for (String name : new String[] {"intro", "email", "agree", "contact", "state", "date_of_birth", "go"}) {
            assertNotNull(name, form.fieldViews.get(name));
            // The printed class name shows which view the program chose for each field type.
            System.out.println(name + ": " + form.fieldViews.get(name).getClass().getSimpleName());
        }

        FormFieldView email = (FormFieldView) form.fieldViews.get("email");
        form.fieldViews.get("go").performClick();
        idleUntil(() -> email.isErrorStatus());
        assertTrue(email.isErrorStatus());
        // The form is still on top, so the refused press did not navigate.
        assertEquals(form, top());

        email.setFieldValue("jane@example.org");
        form.fieldViews.get("go").performClick();
        // The wait ends once a new screen is on top and its animation is over, so the error state
        // and the new screen's name are final before the checks.
        idleUntil(() -> top() != form && !activity.rootNavigation.animating);
        assertFalse(email.isErrorStatus());
        assertEquals("ActivationAccount", top().screenData.name);
    }
}
