/*
 * Checks the sign-in screen from a fresh start. A wrong password keeps the member on sign-in with
 * an error dialog, and the password field toggles between masked and shown. A right password
 * reaches home. A ticked remember box brings the username back after the app is closed and
 * launched again.
 */
package screens2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.screens.AppSteps;

/** Sign in from the start: a right member reaches the home screen; a wrong password is told. */
public class SignInTest extends AppSteps {

    @Override
    protected String[] member() {
        // No member is supplied, so the tests sign in themselves.
        return null;
    }

    @Test
    public void wrongPasswordIsToldThenRightMemberReachesHome() throws Exception {
        signIn("jane.doe", "wrong-password");
        com.gardafen.members.sdk.views.FormFieldView field = (com.gardafen.members.sdk.views.FormFieldView) view("password");
        android.widget.EditText password = field.getEditText();
        // The field starts masked; its close button acts as the show-password toggle and clears
        // the transformation.
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        field.getCloseButton().performClick();
        assertEquals(null, password.getTransformationMethod()); // the toggle shows the text
        // The error arrives as a dialog once the server answers; dismissing it leaves the screen
        // ready for the second attempt.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(top() instanceof LoginScreen);
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        signIn("jane.doe", "Garden-Path-42");
        idleUntil(() -> !(top() instanceof LoginScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
    }

    /** "Remember me" ticked at a sign-in: after a restart the sign-in screen shows the username, the box still ticked. */
    @Test
    public void rememberedUsernameShowsAfterARestart() throws Exception {
        com.gardafen.members.sdk.views.FormCheckboxContainerView remember =
                (com.gardafen.members.sdk.views.FormCheckboxContainerView) view("remember_user");
        // The box is ticked before signing in, so the choice is stored with this sign-in.
        remember.getCheckbox().performClick();
        signIn("jane.doe", "Garden-Path-42");
        idleUntil(() -> !(top() instanceof LoginScreen));
        // Closing and launching again rebuilds the activity, so the filled username below can only
        // come from what was stored.
        controller.close(); // the app is closed and opened again
        launch();

        assertEquals("jane.doe", ((app.attachment.FormFieldView) view("username")).getFieldValue());
        assertTrue(((com.gardafen.members.sdk.views.FormCheckboxContainerView) view("remember_user")).getCheckbox().isCheckedState());
    }
}
