package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import java.time.LocalDate;

import org.junit.Test;

/** An agreement is read and accepted (AgreementScreen). */
public class AccountAgreementTest extends AppSteps {

    /** Opens the agreement in its modal (titled with its name), accepts it, and waits for its answer. */
    private void accept(String id, String name) throws Exception {
        int screens = activity.navigationController.screenStack.size();
        view("agreement" + id + "Button").performClick();
        idleUntil(() -> activity.navigationController.modalScreen instanceof AgreementScreen);
        View modal = ((AgreementScreen) activity.navigationController.modalScreen).rootView;
        assertEquals(name, ((TextView) modal.findViewById(res.IdRes.titleView)).getText().toString());
        View accept = modal.findViewById(res.IdRes.acceptButton);
        idleUntil(accept::isEnabled);
        accept.performClick();
        idleUntil(() -> activity.navigationController.screenStack.size() > screens);
    }

    @Test
    public void agreementIsAccepted() throws Exception {
        press("agreementsButton", "Agreements");
        accept("2", "Privacy Notice");
        String accepted = "Privacy Notice: accepted on " + LocalDate.now();
        idleUntil(() -> shown().contains(accepted));
        assertTrue(shown().toString(), shown().contains(accepted));
    }

    @Test
    public void backAfterTwoAcceptedAgreementsGoesBack() throws Exception {
        press("agreementsButton", "Agreements");
        accept("2", "Privacy Notice");
        accept("1", "Terms of Use");
        // the screens under the top were rebuilt while covered by the answers: back still goes back
        activity.onBackPressed();
        idleUntil(() -> activity.navigationController.screenStack.size() == 3);
        activity.onBackPressed();
        idleUntil(() -> activity.navigationController.screenStack.size() == 2);
        assertEquals("Agreements", top().screenData.name);
    }
}
