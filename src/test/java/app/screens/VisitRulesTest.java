package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.PhotoPickerImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import stubserver.Visits;

/** The rules of a visit request: photos for a dermatology visit by phone, three different dates for behavioural health. */
public class VisitRulesTest extends MessagesSteps {

    private void fill(String field, String value) {
        ((FormFieldView) top().fieldViews.get(field)).setFieldValue(value);
    }

    private void press(String field, String next) throws InterruptedException {
        top().fieldViews.get(field).performClick();
        StartTest.idleUntil(() -> top() != null && next.equals(top().screenData.name));
        assertEquals(next, top().screenData.name);
    }

    /** The program refuses the press: it shows the error and stays on the screen. */
    private void refused(String field, String error) throws InterruptedException {
        String name = top().screenData.name;
        top().fieldViews.get(field).performClick();
        StartTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowDialog.reset();
        assertEquals(name, top().screenData.name);
    }

    /** From home, with a home button, to the first screen after picking the provider in Texas. */
    private void chooseProvider(String button, String search, String provider, String next, String method) throws Exception {
        ((ConsultHeaderScreen) top()).childControllers.get(0).fieldViews.get(button).performClick();
        StartTest.idleUntil(() -> top() instanceof LocationSearchController);
        LocationSearchController searchScreen = (LocationSearchController) top();
        assertEquals(search, searchScreen.screenData.name);
        fill("state", "Tex");
        for (int i = 0; i < searchScreen.adapter.getCount(); i++) {
            if (searchScreen.getOptionText(i).equals("Texas")) searchScreen.selectOption(i);
        }
        if (method != null) fill("communication_method", method);
        press("searchButton", "ConsultationProviders");
        fill("search_field", provider);
        StartTest.idleUntil(() -> true);
        find(activity.getWindow().getDecorView(), v -> v instanceof TableRow).performClick();
        StartTest.idleUntil(() -> next.equals(top().screenData.name));
        assertEquals(next, top().screenData.name);
    }

    /** From the visit form to the requested visit; returns what the server stored. */
    private Map<String, Object> requestVisit() throws Exception {
        press("nextButton", "ConsultationPayment");
        press("requestButton", "ConsultationConfirmed");
        return Visits.stored(((Number) top().request.params.get("consultation_id")).longValue());
    }

    @Test
    public void dermatologyVisitByPhoneNeedsAPhoto() throws Exception {
        chooseProvider("skinVisitButton", "ConsultSearchDermatology", "Hale", "ConsultationSchedule", "Phone");
        fill("request_date", "As soon as possible");
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Rash on my arm");
        fill("phone_number", "(555) 201-3344");
        refused("nextButton", "At least 1 image is required for this type of visit");

        shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        find(top().fieldViews.get("attached_images"), v -> v instanceof PhotoPickerImageView).performClick();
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

        Map<String, Object> visit = requestVisit();
        assertEquals("Phone", visit.get("communication_method"));
        assertEquals("1", visit.get("attached_images"));
    }

    @Test
    public void behavioralHealthVisitNeedsThreeDifferentDates() throws Exception {
        chooseProvider("therapyVisitButton", "ConsultSearchBehavioralHealth", "Moss", "ConsultationBhSchedule", null);
        fill("requested_dates.0", "2031-03-03");
        fill("requested_dates.1", "2031-03-04");
        refused("nextButton", "Selected appointment times must be unique");
        fill("requested_dates.2", "2031-03-03");
        refused("nextButton", "Selected appointment times must be unique");
        fill("requested_dates.2", "2031-03-05");
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Trouble sleeping");
        fill("phone_number", "(555) 201-3344");

        Map<String, Object> visit = requestVisit();
        assertEquals(List.of("2031-03-03", "2031-03-04", "2031-03-05"), visit.get("requested_dates"));
        assertEquals("SCH", visit.get("mode"));
        assertEquals("Video", visit.get("method_of_delivery"));
    }

    private static View find(View root, Predicate<View> test) {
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
