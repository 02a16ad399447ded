/*
 * Runs the visit screens from home. providers() reads the current list's names. requestVisit goes
 * from the provider search through the schedule, the visit form, card payment and the email
 * confirmation to a named screen. The tests then check what the following screens show or start: a
 * disabled video entry for a scheduled visit, a refused PayPal checkout, a language filter
 * narrowing the providers, a therapist's profile modal, the waiting-room service for an on-demand
 * visit, and a past visit's status markers.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.FormStatusField;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.list.ListItem;
import app.screen.BaseScreen;

/** The visit screens from the start: the time picker, payment, provider filters and profiles, the requested visit's screens and a visit's status. */
public class VisitScreensTest extends VisitSteps {

    private List<String> providers() {
        List<String> names = new ArrayList<>();
        // Names come from the list screen's row items rather than from its views.
        for (ListItem item : ((ListScreen) top()).rowItems) names.add(item.nameLabel);
        names.sort(null); // a provider search orders the providers of one rank at random
        return names;
    }

    /** A visit with the provider in the state requested and confirmed by email, on the first screen after. */
    private void requestVisit(String state, String provider, boolean pickTomorrow, String next) throws Exception {
        chooseProvider("requestConsultButton", "ConsultSearch", state, provider, "ConsultationSchedule", null);
        if (pickTomorrow) {
            // The clickable TextView inside the request_date field opens the picker dialog.
            find(top().fieldViews.get("request_date"), v -> v instanceof TextView && v.hasOnClickListeners()).performClick();
            View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            android.widget.NumberPicker day = picker.findViewById(R.id.datepicker_day);
            // A wheel with zero height has no rows to hit, so tapping waits for layout.
            idleUntil(() -> day.getHeight() > 0); // the dialog laid out
            // Each pass taps 10 pixels above the wheel's bottom edge at its horizontal centre,
            // then idles 500 ms for the scroll to settle. It stops once the value reaches 2, or
            // after five passes, so a stuck wheel fails the assertion below instead of looping
            // forever.
            for (int i = 0; i < 5 && day.getValue() < 2; i++) { // a tap on the wheel's row below the middle, to Tomorrow
                long now = android.os.SystemClock.uptimeMillis();
                for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
                    day.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, day.getWidth() / 2f, day.getHeight() - 10, 0));
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            }
            picker.findViewById(R.id.datepicker_done).performClick();
            idleUntil(() -> true);
            // The field's second text is the chosen date's label.
            assertTrue(texts(top().fieldViews.get("request_date")).get(1).startsWith("Tomorrow, "));
        } else {
            fill("request_date", "As soon as possible");
        }
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Headache");
        fill("phone_number", "(555) 201-3344");
        payByCard();
        press("requestButton", "ConsultationConfirmed");
        fill("email_notification", "jane.doe@example.com");
        press("sendButton", next);
    }

    @Test
    public void visitTimeIsPickedAndTheUpcomingVisitOpensTenMinutesBefore() throws Exception {
        requestVisit("Ohio", "Patel", true, "UpcomingConsult");
        // The visit picked is tomorrow, so video entry stays disabled.
        assertFalse(top().fieldViews.get("start_video").isEnabled());
        assertTrue(texts(top().getScreenView()).contains(
                "You will be able to enter your video visit 10 minutes before it's scheduled to start."));
    }

    @Test
    public void payPalCheckoutIsAnsweredUnpaid() throws Exception {
        chooseProvider("requestConsultButton", "ConsultSearch", "Texas", "Lopez", "ConsultationSchedule", null);
        fill("request_date", "As soon as possible");
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Cough");
        fill("phone_number", "(555) 201-3344");
        press("nextButton", "ConsultationPayment");
        assertTrue(texts(top().getScreenView()).contains("Your visit costs $49.00."));
        // Card payment is skipped here; PayPal must be refused with the unpaid message.
        refused("paypalButton", "The payment was not completed.");
    }

    @Test
    public void providersAreFilteredByLanguage() throws Exception {
        chooseProvider("requestConsultButton", "ConsultSearch", "Texas", null, null, null);
        assertEquals(List.of("Dr. Ana Lopez", "Dr. Ben Okafor"), providers());
        // The filter opens as the navigation controller's modal screen, so the test waits for it
        // there, not on top().
        top().fieldViews.get("filter_providers_link").performClick();
        idleUntil(() -> activity.navigationController.modalScreen instanceof FilterScreen);
        FilterScreen filter = (FilterScreen) activity.navigationController.modalScreen;
        // The first filter item's Spanish option is toggled and saved, and the list must narrow
        // once the modal closes.
        filter.filterItems.get(0).filterRowView.optionViews.get("Spanish").performClick();
        filter.fieldViews.get("saveButton").performClick();
        idleUntil(() -> activity.navigationController.modalScreen == null);
        assertEquals(List.of("Dr. Ana Lopez"), providers());
    }

    @Test
    public void therapistsAreListedWithTheirProfiles() throws Exception {
        press("therapistsButton", "ConsultationBhProviders");
        assertEquals(List.of("Dr. Eli Moss", "Dr. Fay Rios"), providers());
        // The profile also opens as a modal screen and is read from modalScreen.
        find(top().listContainer, "Profile").performClick();
        idleUntil(() -> activity.navigationController.modalScreen instanceof ScreenFieldBase);
        BaseScreen profile = activity.navigationController.modalScreen;
        assertTrue(texts(profile.getScreenView()).containsAll(List.of("Name: Dr. Eli Moss", "Languages: English")));
    }

    @Test
    public void onDemandVisitIsFollowedFromItsSuccessScreen() throws Exception {
        requestVisit("Texas", "Lopez", false, "ConsultationSuccess");
        long id = ((Number) top().request.params.get("consultation_id")).longValue();
        // notifyButton must start the waiting-room polling service and store this visit's id for
        // it.
        top().fieldViews.get("notifyButton").performClick();
        assertEquals(WaitingRoomPollingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(id, PreferencesStore.Companion.getInstance().getConsultationId());
    }

    @Test
    public void pastVisitShowsItsStatusMarkers() throws Exception {
        press("pastVisitsButton", "ConsultationList");
        // The first TableRow in the list opens that visit's detail.
        find(top().listContainer, v -> v instanceof TableRow).performClick();
        idleUntil(() -> "ConsultationDetail".equals(top().screenData.name));
        press("caseDetailsButton", "ConsultationCaseDetails");
        List<String> shown = texts(top().getScreenView());
        assertTrue(shown.containsAll(List.of("Visit requested", "03/02/2026", "Visit notes ready")));
        android.view.ViewGroup layout = top().contentLayout;
        // Only direct children of the content layout are counted, and exactly four of them must be
        // status fields.
        assertEquals(4, java.util.stream.IntStream.range(0, layout.getChildCount())
                .filter(i -> layout.getChildAt(i) instanceof FormStatusField).count());
    }
}
