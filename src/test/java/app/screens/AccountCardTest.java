/*
 * Fills the card form on CreditCardScreen, first with an expiry year in the past and then with
 * next year. It checks that the past year flags the year field and keeps the form open, and that
 * the good card is saved and summarised.
 */
package app.screens;

import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

/** The card on file (CreditCardScreen): a past expiry is refused, a good card saved. */
public class AccountCardTest extends AppSteps {

    @Test
    public void cardWithPastExpiryIsRefusedAndGoodOneSaved() throws Exception {
        press("billingButton", "AccountBillingEdit");
        press("changeCardButton", "CreditCard");
        assertTrue(top() instanceof app.screen.CreditCardScreen);
        // The year after the current one keeps the expiry in the future whenever the test runs.
        String nextYear = String.valueOf(LocalDate.now().getYear() + 1);
        fill("billing.card_number", "4111 1111 1111 1111");
        fill("billing.exp_month", "01");
        fill("billing.exp_year", "2020");
        fill("addresses.2.address_line_1", "1 Garden Way");
        fill("addresses.2.city", "Springfield");
        fill("addresses.2.state", "IL");
        fill("addresses.2.postal", "62701");
        press("saveCardButton", "CreditCard");
        // The year field reports an error status, and the press above stayed on CreditCard.
        assertTrue(((app.attachment.IErrorHandler) view("billing.exp_year")).isErrorStatus());

        fill("billing.exp_year", nextYear);
        press("saveCardButton", "MyGardafen");
        // The summary joins the card type, the last four digits, and the month and year entered.
        assertTrue(shown().toString(), shown().contains("Card on file: Visa ending in 1111, expires 01/" + nextYear));
    }
}
