package app.screens;

import static org.junit.Assert.assertTrue;

import android.view.View;
import java.time.LocalDate;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

/** An agreement is read and accepted (AgreementScreen). */
public class AccountAgreementTest extends AccountSteps {

    @Test
    public void agreementIsAccepted() throws Exception {
        pressAndWait("agreementsButton", "Agreements");
        view("agreement2Button").performClick();
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof AgreementScreen);
        View accept = ((AgreementScreen) activity.navigationController.modalScreen).rootView.findViewById(res.IdRes.acceptButton);
        assertTrue(accept.isEnabled());
        accept.performClick();
        String accepted = "Privacy Notice: accepted on " + LocalDate.now();
        StartTest.idleUntil(() -> shown().contains(accepted));
        assertTrue(shown(), shown().contains(accepted));
    }
}
