/*
 * Checks the errors FormValidator reports on the password-change screen and the card screen. Each
 * round fills fields through the AppSteps helpers, then reads every invalid field's error message.
 * The test starts on the home screen where AppSteps leaves it, goes to the password form, returns
 * home, then opens the billing and card screens in turn.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import com.gardafen.members.sdk.views.FormFieldView.FormStatus;

import org.junit.Test;

/** FormValidator's card and password checks on the program's screens. */
public class AccountFormValidatorTest extends AppSteps {

    /** The error FormValidator gives each invalid field of the top screen. */
    private java.util.Map<String, String> invalid() {
        // Keyed by field name, so a field listed twice keeps its last message. Every listed
        // field's status is cast to an error, so a field in the list must already show one.
        java.util.Map<String, String> errors = new java.util.HashMap<>();
        for (com.gardafen.members.sdk.data.FormField field : new app.viewcontroller.FormValidator(top()).getInvalidFields()) {
            FormStatus status = ((com.gardafen.members.sdk.views.FormFieldView) field.view).getFormStatus();
            errors.put(field.name, ((FormStatus.Error) status).getMessage());
        }
        return errors;
    }

    @Test
    public void formValidatorChecksCardExpiryAndPasswords() throws Exception {
        press("changePasswordButton", "AccountSecurityEdit");
        fill("password", "Jane-jane.doe-1");
        fill("password_confirmation", "Jane-jane.doe-2");
        java.util.Map<String, String> errors = invalid();
        assertEquals("Password Confirmation does not match Password.", errors.get("password_confirmation"));
        assertEquals("Password cannot contain the word your username", errors.get("password"));
        activity.onBackPressed();
        // Going back waits for the home screen by name, so the next press starts from there.
        idleUntil(() -> "MyGardafen".equals(top().screenData.name));

        press("billingButton", "AccountBillingEdit");
        press("changeCardButton", "CreditCard");
        LocalDate today = LocalDate.now();
        fill("billing.card_number", "4111 1111 1111 1111");
        fill("billing.exp_month", String.valueOf(today.getMonthValue()));
        fill("billing.exp_year", String.valueOf(today.getYear()));
        // A card that expires this month still passes. With the card fields valid, only the empty
        // fields of address entry 2 are left invalid.
        assertEquals(java.util.Set.of("addresses.2.address_line_1", "addresses.2.city", "addresses.2.state", "addresses.2.postal"), invalid().keySet());
        // Eight digits, under the thirteen the validator asks for.
        fill("billing.card_number", "4111-1111");
        // Month and year both come from the same date one month back, so in January the year drops
        // too: January 2025 gives month 12 of 2024.
        fill("billing.exp_month", String.valueOf(today.minusMonths(1).getMonthValue()));
        fill("billing.exp_year", String.valueOf(today.minusMonths(1).getYear()));
        errors = invalid();
        assertEquals("Card number must have 13 to 19 digits", errors.get("billing.card_number"));
        // The expiry error may sit on either field, so the year's message is used when the month
        // has none.
        assertEquals("Your credit card is expired.", errors.getOrDefault("billing.exp_month", errors.get("billing.exp_year")));
        // A year eleven ahead, such as 2025 + 11 = 2036, is refused.
        fill("billing.exp_year", String.valueOf(today.getYear() + 11));
        assertEquals("Expiration year is invalid.", invalid().get("billing.exp_year"));
    }
}
