package app.screens;

import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

/** An authorized consenter is added (AuthorizedConsenterListScreen, ConsenterFormScreen). */
public class AccountConsenterTest extends AccountSteps {

    @Test
    public void consenterIsAdded() throws Exception {
        pressAndWait("consentersButton", "AccountAuthorizedConsentersList");
        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.FooterIconButton).performClick();
        StartTest.idleUntil(() -> top() instanceof ConsenterFormScreen);
        fill("first_nm", "Pat");
        fill("last_nm", "Lee");
        fill("phone_number", "(555) 987-6543");
        pressAndWait("addButton", "AccountAuthorizedConsentersList");
        assertTrue(shown(), shown().contains("Pat Lee|") && shown().contains("|(555) 987-6543|"));
    }
}
