package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

/**
 * An authorized consenter is added (AuthorizedConsenterListScreen, ConsenterFormScreen), then
 * opened with its values and removed (PhoneEntryScreen).
 */
public class AccountConsenterTest extends AccountSteps {

    private void add(String first) throws Exception {
        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.FooterIconButton).performClick();
        StartTest.idleUntil(() -> top() instanceof ConsenterFormScreen);
        fill("first_nm", first);
        fill("last_nm", "Lee");
        fill("phone_number", "(555) 987-6543");
        view("addButton").performClick();
        StartTest.idleUntil(() -> top() instanceof AuthorizedConsenterListScreen && shown().contains(first + " Lee|"));
    }

    @Test
    public void consenterIsAdded() throws Exception {
        pressAndWait("consentersButton", "AccountAuthorizedConsentersList");
        add("Pat");
        assertTrue(shown(), shown().contains("Pat Lee|") && shown().contains("|(555) 987-6543|"));
        add("Sam");
        // the form went back to the list each time: the list shows once, and back goes home
        assertEquals(2, activity.navigationController.screenStack.size());
        activity.onBackPressed();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
        assertTrue(top() instanceof ConsultHeaderScreen);
    }

    @Test
    public void consenterIsOpenedWithItsValuesThenRemoved() throws Exception {
        pressAndWait("consentersButton", "AccountAuthorizedConsentersList");
        add("Pat");
        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.rows.TableRow
                && texts(v).contains("Pat Lee|")).performClick();
        StartTest.idleUntil(() -> top() instanceof PhoneEntryScreen);
        String form = texts(top().getScreenView());
        assertTrue(form, form.contains("|Pat|") && form.contains("|Lee|") && form.contains("|(555) 987-6543|"));

        view("removeButton").performClick();
        StartTest.idleUntil(() -> top() instanceof AuthorizedConsenterListScreen);
        StartTest.idleUntil(() -> !texts(top().getScreenView()).contains("Pat Lee|"));
        assertFalse(texts(top().getScreenView()).contains("Pat Lee|"));
    }
}
