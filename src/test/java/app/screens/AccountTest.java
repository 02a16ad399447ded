package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** The account jobs from the start, signed in: profile, card on file, consenters, agreements, images. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        fill("username", "jane.doe");
        fill("password", "Garden-Path-42");
        pressAndWait("nextButton", "MyGardafen");
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    /** A field view of the top screen or of one of its sections. */
    private View view(String name) {
        View view = top().fieldViews.get(name);
        for (BaseScreen section : top().childControllers) {
            view = view != null ? view : section.fieldViews.get(name);
        }
        return view;
    }

    private void fill(String name, String value) {
        ((FormFieldView) view(name)).setFieldValue(value);
    }

    private void pressAndWait(String button, String screenName) throws InterruptedException {
        view(button).performClick();
        StartTest.idleUntil(() -> top() != null && screenName.equals(top().screenData.name));
        assertEquals(screenName, top().screenData.name);
    }

    /** The message of the error dialog shown last; the dialog is closed. */
    private String error() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** The texts the window shows. */
    private String shown() {
        return texts(activity.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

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

    @Test
    public void cardWithPastExpiryOrBadNumberIsRefusedAndGoodOneSaved() throws Exception {
        pressAndWait("billingButton", "AccountBillingEdit");
        pressAndWait("changeCardButton", "CreditCard");
        assertTrue(top() instanceof app.screen.CreditCardScreen);
        String nextYear = String.valueOf(java.time.LocalDate.now().getYear() + 1);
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
        StartTest.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertEquals("The card number is not valid.", error());

        fill("billing.card_number", "4111 1111 1111 1111");
        pressAndWait("saveCardButton", "MyGardafen");
        assertTrue(shown(), shown().contains("Card on file: Visa ending in 1111, expires 01/" + nextYear));
    }
}
