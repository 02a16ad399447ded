package app.screens;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** A message sent in a room from a second client arrives live (over PubNub) in the room that is open. */
@RunWith(RobolectricTestRunner.class)
public class LiveMessagesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        try {
            StubServer.port();
        } catch (IllegalStateException notRunning) {
            StubServer.start(0);
        }
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        ((FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
    }

    @After
    public void close() {
        controller.close();
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    /** Whether the view or one under it shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The row of the list that shows the text. */
    private View row(String text) {
        for (int i = 0; i < top().listContainer.getChildCount(); i++)
            if (shows(top().listContainer.getChildAt(i), text)) return top().listContainer.getChildAt(i);
        return null;
    }

    /** A request of the second client to the server; its answer. */
    private static JSONObject post(String path, String body, String jwt) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(StubServer.baseUrl() + path).openConnection();
        if (jwt != null) http.setRequestProperty("Authorization", "Bearer " + jwt);
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void messageFromSecondClientArrivesLive() throws Exception {
        find(activity.getWindow().getDecorView(), "messageCenterButton").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageCenterScreen && find(top().getScreenView(), "Inbox") != null);
        find(top().getScreenView(), "Inbox").performClick();
        StartTest.idleUntil(() -> row("Dr. Maya Chen") != null);
        row("Dr. Maya Chen").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageRoomScreen);
        long subscribed = System.currentTimeMillis() + 2000; // PubNub's first subscribe call answers
        StartTest.idleUntil(() -> System.currentTimeMillis() > subscribed);

        String jwt = post("/authentication/login", "{\"username\":\"jane.doe\",\"password\":\"Garden-Path-42\"}", null)
                .getString("jwt_token");
        post("/screens/message_rooms/create_message", "{\"message_room_id\":\"" + roomId() + "\",\"body\":\"Sent from my tablet\"}", jwt);
        StartTest.idleUntil(() -> shows(top().getScreenView(), "Sent from my tablet"));
        assertTrue(shows(top().getScreenView(), "Sent from my tablet"));
    }

    private Object roomId() {
        return app.attachment.AppUtils.getScreenValue(top().screen, "room_id");
    }

    /** The first view under root that is the form field of that name or shows it. */
    private static View find(View root, String name) {
        if (root instanceof FormFieldView && ((FormFieldView) root).getField() != null
                && name.equals(((FormFieldView) root).getField().name)) return root;
        if (root instanceof TextView && name.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }
}
