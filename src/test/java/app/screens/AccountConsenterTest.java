/*
 * Adds authorized consenters through the footer icon and the consenter form, waiting each time to
 * return to the list with the new row. One test checks the row's phone number, the stack depth and
 * that back goes home. The other opens a row, checks that the form holds the saved values, and
 * removes the consenter.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An authorized consenter is added (AuthorizedConsenterListScreen, ConsenterFormScreen), then
 * opened with its values and removed (PhoneEntryScreen).
 */
public class AccountConsenterTest extends AppSteps {

    /**
     * Opens the form from the footer icon button, fills in the first name, "Lee" and a phone
     * number, and adds the consenter. It returns once the list is on top again and shows a row for
     * the full name.
     */
    private void add(String first) throws Exception {
        // The footer button is found by its type, FooterIconButton, rather than by a name.
        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.FooterIconButton).performClick();
        idleUntil(() -> top() instanceof ConsenterFormScreen);
        fill("first_nm", first);
        fill("last_nm", "Lee");
        fill("phone_number", "(555) 987-6543");
        view("addButton").performClick();
        idleUntil(() -> top() instanceof AuthorizedConsenterListScreen && row(first + " Lee") != null);
    }

    @Test
    public void consenterIsAdded() throws Exception {
        press("consentersButton", "AccountAuthorizedConsentersList");
        add("Pat");
        assertTrue(texts(row("Pat Lee")).toString(), texts(row("Pat Lee")).contains("(555) 987-6543"));
        add("Sam");
        // the form went back to the list each time: the list shows once, and back goes home
        assertEquals(2, activity.navigationController.screenStack.size());
        activity.onBackPressed();
        idleUntil(() -> top() instanceof ConsultHeaderScreen);
        assertTrue(top() instanceof ConsultHeaderScreen);
    }

    @Test
    public void consenterIsOpenedWithItsValuesThenRemoved() throws Exception {
        press("consentersButton", "AccountAuthorizedConsentersList");
        add("Pat");
        row("Pat Lee").performClick();
        idleUntil(() -> top() instanceof PhoneEntryScreen);
        // The opened entry screen is filled with the first name, last name and phone number saved
        // earlier.
        java.util.List<String> form = texts(top().getScreenView());
        assertTrue(form.toString(), form.containsAll(java.util.List.of("Pat", "Lee", "(555) 987-6543")));

        view("removeButton").performClick();
        idleUntil(() -> top() instanceof AuthorizedConsenterListScreen);
        // The list may show the old row for a moment after the screen returns, so the test also
        // waits for the row to disappear.
        idleUntil(() -> row("Pat Lee") == null);
        assertNull(row("Pat Lee"));
    }
}
