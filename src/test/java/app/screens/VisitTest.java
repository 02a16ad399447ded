/*
 * End-to-end tests of a visit. requestVisit goes from home through provider, schedule, visit form,
 * card payment and confirmation to the waiting room, and returns the visit id. waitUntilReady runs
 * the polling service the program started until the provider is ready. The video test joins the
 * call, leaves through the hang-up question and checks the past visits. Results are checked both
 * on screen and in the stub server's stored visit through Visits.stored. The polling field is
 * shared with the @After method, so a started service is destroyed even when a test fails.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.videocallui.internal.ControlButtons;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.Visits;

/** Request a visit, wait in the waiting room and join the video visit, signed in from the start. */
public class VisitTest extends VisitSteps {

    /**
     * Set only by waitUntilReady; it stays null in tests that never reach polling.
     */
    private ServiceController<WaitingRoomPollingService> polling;

    @After
    public void stopPolling() {
        // The null check lets tests that never started polling finish without error.
        if (polling != null) polling.destroy();
    }

    /** From home to a requested visit; returns its id. */
    private long requestVisit() throws Exception {
        chooseProvider("requestConsultButton", "ConsultSearch", "Texas", "Lopez", "ConsultationSchedule", null);
        fill("request_date", "As soon as possible");
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Sore throat");
        // The phone number is still empty at this point, so this click must be refused and leave
        // phone_number in its error state.
        view("nextButton").performClick();
        idleUntil(() -> true);
        assertEquals("ConsultationVisitForm", top().screenData.name);
        assertTrue(((com.gardafen.members.sdk.views.FormFieldView) top().fieldViews.get("phone_number")).isErrorStatus());
        fill("phone_number", "(555) 201-3344");
        payByCard();
        // the summary shows the reason the request carries, and the card masked (PaymentScreen)
        assertEquals("Sore throat", top().screenData.fieldForFieldName("reason").text);
        assertEquals("XXXX1111", top().screenData.fieldForFieldName("tmp_card_number").text);
        press("requestButton", "ConsultationConfirmed");
        fill("email_notification", "jane.doe@example.com");
        press("sendButton", "ConsultationSuccess");
        press("waitingRoomButton", "WaitingRoom");
        // The waiting room carries the visit id as its first hidden field, and that id is the key
        // into the stub server's store.
        return Long.parseLong(top().screenData.hiddenFields.get(0).text);
    }

    @Test
    public void visitIsRequestedAndAMissingFieldRefused() throws Exception {
        Map<String, Object> visit = Visits.stored(requestVisit());
        // These values are read back from the stub server, so they show what the program actually
        // sent, not what the screens displayed.
        assertEquals(301L, ((Number) visit.get("provider_id")).longValue());
        assertEquals("TX", visit.get("state"));
        assertEquals("OND", visit.get("mode"));
        assertEquals("Sore throat", visit.get("reason"));
        assertEquals("N", visit.get("send_ccr_to_pcp_flg"));
        assertEquals("unpaid", visit.get("payment_status"));
        assertEquals("jane.doe@example.com", visit.get("email"));
    }

    /** The waiting room of a requested visit, polled (by the service the program starts) until ready. */
    private long waitUntilReady() throws Exception {
        long id = requestVisit();
        // Both polling intervals are shortened before the service is built, so the waiting room
        // polls repeatedly within the wait.
        PreferencesStore.Companion.getInstance().setForegroundPollingInterval(1);
        PreferencesStore.Companion.getInstance().setBackgroundPollingInterval(1);
        // Robolectric records the service start instead of running it. The test builds and creates
        // the service itself from the same intent, so the service gets whatever the program put in
        // it.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(WaitingRoomPollingService.class.getName(), started.getComponent().getClassName());
        // The service is kept in the field so that stopPolling destroys it after the test.
        polling = Robolectric.buildService(WaitingRoomPollingService.class, started).create();
        TextView status = (TextView) top().fieldViews.get("consultStateText");
        idleUntil(() -> status.getText().toString().endsWith("ready to see you."));
        assertEquals("Dr. Ana Lopez is ready to see you.", status.getText().toString());
        return id;
    }

    @Test
    public void waitingRoomPollsUntilReady() throws Exception {
        long id = waitUntilReady();
        assertEquals("Ready", Visits.stored(id).get("consult_status"));
        // A poll count of at least two shows that the status was fetched repeatedly, not once.
        assertTrue((Integer) Visits.stored(id).get("polls") >= 2);
    }

    @Test
    public void videoRoomOpensWithItsControlsAndEnds() throws Exception {
        long id = waitUntilReady();
        press("joinButton", "VideoVisitPermissions"); // the camera and microphone are asked for, then the visit is joined
        view("requestServicesButton").performClick();
        // The request starts with the camera. The grant and the result are then given by hand,
        // because Robolectric shows no system dialog.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Both entries are 0, which is PackageManager.PERMISSION_GRANTED, so the activity proceeds
        // as if the user allowed both permissions.
        activity.onRequestPermissionsResult(56789, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{0, 0});
        View room = activity.findViewById(res.IdRes.video_container);
        // The video room is built after the permission result, so the test waits until its
        // ControlButtons appear.
        idleUntil(() -> find(room, v -> v instanceof ControlButtons) != null);
        assertNotNull(find(room, v -> v instanceof ControlButtons));
        assertEquals("VideoRoom", activity.activeVideoScreen.screenData.name);
        assertTrue((Integer) Visits.stored(id).get("waiting_pings") >= 1);

        activity.onBackPressed(); // back in the call asks to leave, as Exit does; "No" stays
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(android.R.string.no)).performClick();
        assertEquals("VideoRoom", activity.activeVideoScreen.screenData.name);
        // The shown dialogs are counted before the hang-up, so the next assertion proves that it
        // opens exactly one question.
        int shown = ShadowDialog.getShownDialogs().size();
        room.findViewById(res.IdRes.tdh_hangup_button).performClick(); // hang-up asks once, Yes closes the question
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog question = ShadowDialog.getLatestDialog();
        find(question.getWindow().getDecorView(), activity.getString(android.R.string.yes)).performClick();
        assertFalse(question.isShowing());
        // The stub server must record the completion and at least two log entries before the
        // screen is checked. One of these entries must carry conference statistics.
        idleUntil(() -> "Completed".equals(Visits.stored(id).get("consult_status"))
                && ((List<?>) Visits.stored(id).get("log")).size() >= 2);
        idleUntil(() -> "MyGardafen".equals(top().screenData.name));
        assertEquals("MyGardafen", top().screenData.name);
        assertEquals("Completed", Visits.stored(id).get("consult_status"));
        // The call's controls are gone from the video container once the call has ended.
        assertNull(find(room, v -> v instanceof ControlButtons));
        assertTrue(Visits.stored(id).get("log").toString().contains("conference_statistic"));

        press("pastVisitsButton", "ConsultationList"); // the completed visit is the first past visit, with its detail
        // The first TableRow in the list is expected to be the visit that was just completed.
        find(top().listContainer, v -> v instanceof TableRow).performClick();
        idleUntil(() -> "ConsultationDetail".equals(top().screenData.name));
        assertEquals("Dr. Ana Lopez", top().screenData.fieldForFieldName("providerText").text);
    }
}
