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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.videocallui.internal.ControlButtons;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;
import stubserver.Visits;

/** Request a visit, wait in the waiting room and join the video visit, signed in from the start. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<WaitingRoomPollingService> polling;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        fill("username", "jane.doe");
        fill("password", "Garden-Path-42");
        press(top(), "nextButton");
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
    }

    @After
    public void stop() {
        if (polling != null) polling.destroy();
        controller.close();
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    private void fill(String field, String value) {
        ((FormFieldView) top().fieldViews.get(field)).setFieldValue(value);
    }

    private void press(BaseScreen screen, String field) {
        View button = screen.fieldViews.get(field);
        assertNotNull(field, button);
        button.performClick();
    }

    private void waitFor(String screenName) throws InterruptedException {
        StartTest.idleUntil(() -> top() != null && screenName.equals(top().screenData.name));
        assertEquals(screenName, top().screenData.name);
    }

    /** From home to a requested visit; returns its id. */
    private long requestVisit() throws Exception {
        press(((ConsultHeaderScreen) top()).childControllers.get(0), "requestVisitButton");
        waitFor("ConsultSearch");
        LocationSearchController search = (LocationSearchController) top();
        fill("state", "Tex");
        for (int i = 0; i < search.adapter.getCount(); i++) {
            if (search.getOptionText(i).equals("Texas")) search.selectOption(i);
        }
        press(search, "searchButton");
        waitFor("ConsultationProviders");
        fill("search_field", "Lopez");
        StartTest.idleUntil(() -> true);
        find(activity.getWindow().getDecorView(), v -> v instanceof TableRow).performClick();
        waitFor("ConsultationSchedule");
        fill("request_date", "As soon as possible");
        press(top(), "nextButton");
        waitFor("ConsultationVisitForm");
        fill("reason", "Sore throat");
        press(top(), "nextButton");
        StartTest.idleUntil(() -> true);
        assertEquals("ConsultationVisitForm", top().screenData.name);
        assertTrue(((com.gardafen.members.sdk.views.FormFieldView) top().fieldViews.get("phone_number")).isErrorStatus());
        fill("phone_number", "(555) 201-3344");
        press(top(), "nextButton");
        waitFor("ConsultationPayment");
        fill("cc_info.masked_card_number", "4111 1111 1111 1111");
        press(top(), "cardButton");
        waitFor("ConsultationConfirmation");
        // the summary shows the reason the request carries, and the card masked (PaymentScreen)
        assertEquals("Sore throat", top().screenData.fieldForFieldName("reason").text);
        assertEquals("XXXX1111", top().screenData.fieldForFieldName("tmp_card_number").text);
        press(top(), "requestButton");
        waitFor("ConsultationConfirmed");
        fill("email_notification", "jane.doe@example.com");
        press(top(), "sendButton");
        waitFor("ConsultationSuccess");
        press(top(), "waitingRoomButton");
        waitFor("WaitingRoom");
        return Long.parseLong(top().screenData.hiddenFields.get(0).text);
    }

    @Test
    public void visitIsRequestedAndAMissingFieldRefused() throws Exception {
        Map<String, Object> visit = Visits.stored(requestVisit());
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
        PreferencesStore.Companion.getInstance().setForegroundPollingInterval(1);
        PreferencesStore.Companion.getInstance().setBackgroundPollingInterval(1);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(WaitingRoomPollingService.class.getName(), started.getComponent().getClassName());
        polling = Robolectric.buildService(WaitingRoomPollingService.class, started).create();
        TextView status = (TextView) top().fieldViews.get("consultStateText");
        StartTest.idleUntil(() -> status.getText().toString().endsWith("ready to see you."));
        assertEquals("Dr. Ana Lopez is ready to see you.", status.getText().toString());
        return id;
    }

    @Test
    public void waitingRoomPollsUntilReady() throws Exception {
        long id = waitUntilReady();
        assertEquals("Ready", Visits.stored(id).get("consult_status"));
        assertTrue((Integer) Visits.stored(id).get("polls") >= 2);
    }

    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Predicate<View> button(String text) {
        return v -> v instanceof Button && text.contentEquals(((Button) v).getText());
    }

    @Test
    public void videoRoomOpensWithItsControlsAndEnds() throws Exception {
        long id = waitUntilReady();
        press(top(), "joinButton");
        waitFor("VideoVisitPermissions"); // the camera and microphone are asked for, then the visit is joined
        press(top(), "requestServicesButton");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(56789, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{0, 0});
        View room = activity.findViewById(res.IdRes.video_container);
        StartTest.idleUntil(() -> find(room, v -> v instanceof ControlButtons) != null);
        assertNotNull(find(room, v -> v instanceof ControlButtons));
        assertEquals("VideoRoom", activity.activeVideoScreen.screenData.name);
        assertTrue((Integer) Visits.stored(id).get("waiting_pings") >= 1);

        activity.onBackPressed(); // back in the call asks to leave, as Exit does; "No" stays
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button(activity.getString(android.R.string.no))).performClick();
        assertEquals("VideoRoom", activity.activeVideoScreen.screenData.name);
        int shown = ShadowDialog.getShownDialogs().size();
        room.findViewById(res.IdRes.tdh_hangup_button).performClick(); // hang-up asks once, Yes closes the question
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog question = ShadowDialog.getLatestDialog();
        find(question.getWindow().getDecorView(), button(activity.getString(android.R.string.yes))).performClick();
        assertFalse(question.isShowing());
        StartTest.idleUntil(() -> "Completed".equals(Visits.stored(id).get("consult_status"))
                && ((List<?>) Visits.stored(id).get("log")).size() >= 2);
        waitFor("MyGardafen");
        assertEquals("Completed", Visits.stored(id).get("consult_status"));
        assertNull(find(room, v -> v instanceof ControlButtons));
        assertTrue(Visits.stored(id).get("log").toString().contains("conference_statistic"));

        ((ConsultHeaderScreen) top()).childControllers.get(3).fieldViews.get("pastVisitsButton").performClick();
        waitFor("ConsultationList"); // the completed visit is the first past visit, with its detail
        find(top().listContainer, v -> v instanceof TableRow).performClick();
        waitFor("ConsultationDetail");
        assertEquals("Dr. Ana Lopez", top().screenData.fieldForFieldName("providerText").text);
    }
}
