package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import java.time.LocalDate;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

/** An agreement is read and accepted (AgreementScreen). */
public class AccountAgreementTest extends AccountSteps {

    /** Opens the agreement in its modal (titled with its name), accepts it, and waits for its answer. */
    private void accept(String id, String name) throws Exception {
        int screens = activity.navigationController.screenStack.size();
        view("agreement" + id + "Button").performClick();
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof AgreementScreen);
        View modal = ((AgreementScreen) activity.navigationController.modalScreen).rootView;
        assertEquals(name, ((TextView) modal.findViewById(res.IdRes.titleView)).getText().toString());
        View accept = modal.findViewById(res.IdRes.acceptButton);
        StartTest.idleUntil(accept::isEnabled);
        accept.performClick();
        StartTest.idleUntil(() -> activity.navigationController.screenStack.size() > screens);
    }

    @Test
    public void agreementIsAccepted() throws Exception {
        pressAndWait("agreementsButton", "Agreements");
        accept("2", "Privacy Notice");
        String accepted = "Privacy Notice: accepted on " + LocalDate.now();
        StartTest.idleUntil(() -> shown().contains(accepted));
        assertTrue(shown(), shown().contains(accepted));
    }

    @Test
    public void backAfterTwoAcceptedAgreementsGoesBack() throws Exception {
        pressAndWait("agreementsButton", "Agreements");
        accept("2", "Privacy Notice");
        accept("1", "Terms of Use");
        // the screens under the top were rebuilt while covered by the answers: back still goes back
        activity.onBackPressed();
        StartTest.idleUntil(() -> activity.navigationController.screenStack.size() == 3);
        activity.onBackPressed();
        StartTest.idleUntil(() -> activity.navigationController.screenStack.size() == 2);
        assertEquals("Agreements", top().screenData.name);
    }
}
