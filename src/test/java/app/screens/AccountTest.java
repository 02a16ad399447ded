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

    /** The first view under the given one that passes the test. */
    private static View find(View view, java.util.function.Predicate<View> test) {
        View found = test.test(view) ? view : null;
        for (int i = 0; found == null && view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found = find(((android.view.ViewGroup) view).getChildAt(i), test);
        }
        return found;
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

    @Test
    public void imageIsUploadedThenListedAndOpened() throws Exception {
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pressAndWait("uploadImageButton", "ImageUploadInfo");
        view("addImageButton").performClick();
        StartTest.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && "Choose Existing Photo".equals(((android.widget.TextView) v).getText().toString())).performClick();
        java.io.File png = new java.io.File(activity.getCacheDir(), "garden.png");
        java.nio.file.Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC"));
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof PhotoUploadViewController);
        BaseScreen modal = activity.navigationController.modalScreen;
        ((FormFieldView) modal.fieldViews.get("photoName")).setFieldValue("Rash on arm");
        modal.fieldViews.get("addToConsultButton").performClick();
        StartTest.idleUntil(() -> "ImageUploadComplete".equals(top().screenData.name));
        pressAndWait("imagesButton", "ImagesList");
        assertTrue(shown(), shown().contains("Rash on arm"));

        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.rows.TableRow).performClick();
        StartTest.idleUntil(() -> "ImageView".equals(top().screenData.name));
        android.widget.ImageView image = (android.widget.ImageView) view("image");
        StartTest.idleUntil(() -> image.getDrawable() != null);
        assertEquals("Rash on arm", top().screenData.title);
        assertTrue(image.getDrawable() != null);
    }

    @Test
    public void agreementIsAccepted() throws Exception {
        pressAndWait("agreementsButton", "Agreements");
        view("agreement2Button").performClick();
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof AgreementScreen);
        View accept = ((AgreementScreen) activity.navigationController.modalScreen).rootView.findViewById(res.IdRes.acceptButton);
        assertTrue(accept.isEnabled());
        accept.performClick();
        String accepted = "Privacy Notice: accepted on " + java.time.LocalDate.now();
        StartTest.idleUntil(() -> shown().contains(accepted));
        assertTrue(shown(), shown().contains(accepted));
    }

    /** The error FormValidator gives each invalid field of the top screen. */
    private java.util.Map<String, String> invalid() {
        java.util.Map<String, String> errors = new java.util.HashMap<>();
        for (com.gardafen.members.sdk.data.FormField field : new app.viewcontroller.FormValidator(top()).getInvalidFields()) {
            com.gardafen.members.sdk.views.FormFieldView.FormStatus status = ((com.gardafen.members.sdk.views.FormFieldView) field.view).getFormStatus();
            errors.put(field.name, ((com.gardafen.members.sdk.views.FormFieldView.FormStatus.Error) status).getMessage());
        }
        return errors;
    }

    @Test
    public void formValidatorChecksCardExpiryAndPasswords() throws Exception {
        pressAndWait("changePasswordButton", "AccountSecurityEdit");
        fill("password", "Jane-jane.doe-1");
        fill("password_confirmation", "Jane-jane.doe-2");
        java.util.Map<String, String> errors = invalid();
        assertEquals("Password Confirmation does not match Password.", errors.get("password_confirmation"));
        assertEquals("Password cannot contain the word your username", errors.get("password"));
        activity.onBackPressed();
        StartTest.idleUntil(() -> "MyGardafen".equals(top().screenData.name));

        pressAndWait("billingButton", "AccountBillingEdit");
        pressAndWait("changeCardButton", "CreditCard");
        java.time.LocalDate today = java.time.LocalDate.now();
        fill("billing.card_number", "4111 1111 1111 1111");
        fill("billing.exp_month", String.valueOf(today.getMonthValue()));
        fill("billing.exp_year", String.valueOf(today.getYear()));
        assertEquals(java.util.Set.of("addresses.2.address_line_1", "addresses.2.city", "addresses.2.state", "addresses.2.postal"), invalid().keySet());
        fill("billing.card_number", "4111-1111");
        fill("billing.exp_month", String.valueOf(today.minusMonths(1).getMonthValue()));
        fill("billing.exp_year", String.valueOf(today.minusMonths(1).getYear()));
        errors = invalid();
        assertEquals("Card number must have 13 to 19 digits", errors.get("billing.card_number"));
        assertEquals("Your credit card is expired.", errors.getOrDefault("billing.exp_month", errors.get("billing.exp_year")));
        fill("billing.exp_year", String.valueOf(today.getYear() + 11));
        assertEquals("Expiration year is invalid.", invalid().get("billing.exp_year"));
    }
}
