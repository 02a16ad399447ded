/*
 * Edits the first name and the phone on the profile form and checks that the home screen shows
 * both after saving.
 */
package app.screens;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The profile is edited and the home screen shows the change (PhoneFaxFormFragment). */
public class AccountProfileTest extends AppSteps {

    @Test
    public void profileIsEditedAndShown() throws Exception {
        press("profileButton", "AccountProfileEdit");
        assertTrue(top() instanceof PhoneFaxFormFragment);
        fill("first_name", "Janet");
        fill("phone_faxes.0.phone_number", "(555) 123-4567");
        press("saveButton", "MyGardafen");
        // The phone is shown as digits only, and the name line keeps the unchanged last name and
        // email.
        assertTrue(shown().toString(), shown().containsAll(java.util.List.of("Janet Doe, jane.doe@example.com", "Phone: 5551234567")));
    }
}
