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
        return null;
    }

    @Test
    public void wrongPasswordIsToldThenRightMemberReachesHome() throws Exception {
        signIn("jane.doe", "wrong-password");
        com.gardafen.members.sdk.views.FormFieldView field = (com.gardafen.members.sdk.views.FormFieldView) view("password");
        android.widget.EditText password = field.getEditText();
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        field.getCloseButton().performClick();
        assertEquals(null, password.getTransformationMethod()); // the toggle shows the text
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(top() instanceof LoginScreen);
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        signIn("jane.doe", "Garden-Path-42");
        idleUntil(() -> !(top() instanceof LoginScreen));
        assertEquals("MyGardafenViewController", top().screenData.osController);
    }
}
