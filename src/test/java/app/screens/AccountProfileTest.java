package app.screens;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The profile is edited and the home screen shows the change (PhoneFaxFormFragment). */
public class AccountProfileTest extends AccountSteps {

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
