package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.PhotoPickerImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;

/** The steps of a visit request from the home screen, signed in as jane.doe. */
public abstract class VisitSteps extends MessagesSteps {

    protected void fill(String field, String value) {
        ((FormFieldView) top().fieldViews.get(field)).setFieldValue(value);
    }

    protected void press(String field, String next) throws InterruptedException {
        top().fieldViews.get(field).performClick();
        StartTest.idleUntil(() -> top() != null && next.equals(top().screenData.name));
        assertEquals(next, top().screenData.name);
    }

    /** The program refuses the press: it shows the error and stays on the screen. */
    protected void refused(String field, String error) throws InterruptedException {
        String name = top().screenData.name;
        top().fieldViews.get(field).performClick();
        StartTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowDialog.reset();
        assertEquals(name, top().screenData.name);
    }

    /** From home, with a home button, to the first screen after picking the provider in the state. */
    protected void chooseProvider(String button, String search, String state, String provider, String next, String method) throws Exception {
        ((ConsultHeaderScreen) top()).childControllers.get(0).fieldViews.get(button).performClick();
        StartTest.idleUntil(() -> top() instanceof LocationSearchController);
        LocationSearchController searchScreen = (LocationSearchController) top();
        assertEquals(search, searchScreen.screenData.name);
        fill("state", state.substring(0, 3));
        for (int i = 0; i < searchScreen.adapter.getCount(); i++) {
            if (searchScreen.getOptionText(i).equals(state)) searchScreen.selectOption(i);
        }
        if (method != null) fill("communication_method", method);
        press("searchButton", "ConsultationProviders");
        if (provider == null) return;
        fill("search_field", provider);
        StartTest.idleUntil(() -> true);
        find(activity.getWindow().getDecorView(), v -> v instanceof TableRow).performClick();
        StartTest.idleUntil(() -> next.equals(top().screenData.name));
        assertEquals(next, top().screenData.name);
    }

    /** From the visit form, paid by card, to the summary. */
    protected void payByCard() throws InterruptedException {
        press("nextButton", "ConsultationPayment");
        fill("cc_info.masked_card_number", "4111 1111 1111 1111");
        press("cardButton", "ConsultationConfirmation");
    }

    /** A photo picked from the device into the screen's photo picker, named and added in the photo modal. */
    protected void attachPhoto(String picker) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        find(top().fieldViews.get(picker), v -> v instanceof PhotoPickerImageView).performClick();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView
                && "Choose Existing Photo".equals(((TextView) v).getText().toString())).performClick();
        java.io.File png = new java.io.File(activity.getCacheDir(), "rash.png");
        java.nio.file.Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC"));
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof PhotoUploadViewController);
        BaseScreen modal = activity.navigationController.modalScreen;
        ((FormFieldView) modal.fieldViews.get("photoName")).setFieldValue("Rash");
        modal.fieldViews.get("addToConsultButton").performClick();
        StartTest.idleUntil(() -> activity.navigationController.modalScreen == null);
    }

    protected static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
