package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import org.robolectric.shadows.ShadowDialog;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

import app.attachment.FormFieldView;

/** The card on file (CreditCardScreen): a past expiry or a bad number is refused, a good card saved. */
public class AccountCardTest extends AccountSteps {

    @Test
    public void cardWithPastExpiryOrBadNumberIsRefusedAndGoodOneSaved() throws Exception {
        pressAndWait("billingButton", "AccountBillingEdit");
        pressAndWait("changeCardButton", "CreditCard");
        assertTrue(top() instanceof app.screen.CreditCardScreen);
        String nextYear = String.valueOf(LocalDate.now().getYear() + 1);
        fill("billing.card_number", "4111 1111 1111 1111");
        fill("billing.exp_month", "01");
        fill("billing.exp_year", "2020");
        fill("addresses.2.address_line_1", "1 Garden Way");
        fill("addresses.2.city", "Springfield");
        fill("addresses.2.state", "IL");
        fill("addresses.2.postal", "62701");
        pressAndWait("saveCardButton", "CreditCard");
        FormFieldView year = (FormFieldView) view("billing.exp_year");
        assertTrue(((app.attachment.IErrorHandler) year).isErrorStatus());

        fill("billing.exp_year", nextYear);
        fill("billing.card_number", "4111 1111 1111 1112");
        view("saveCardButton").performClick();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("The card number is not valid.", error());

        fill("billing.card_number", "4111 1111 1111 1111");
        pressAndWait("saveCardButton", "MyGardafen");
        assertTrue(shown(), shown().contains("Card on file: Visa ending in 1111, expires 01/" + nextYear));
    }
}
