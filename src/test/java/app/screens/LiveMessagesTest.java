package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.ChatInputView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.screen.ChatScreen;

import stubserver.StubServer;

/** A message sent in a room from a second client arrives live (over PubNub) in the room that is open; the member's own shows once. */
@RunWith(RobolectricTestRunner.class)
public class LiveMessagesTest extends MessagesSteps {

    /** Whether the view or one under it shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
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
        openRoomLive();
        sendFromTablet("Sent from my tablet");
        assertTrue(shows(top().getScreenView(), "Sent from my tablet"));
    }

    @Test
    public void ownMessageShowsOnceWhenItsLiveCopyArrives() throws Exception {
        openRoomLive();
        ChatInputView input = ((ChatScreen) top()).getInputView();
        input.getEditText().setText("Hello once");
        input.getMessagingSendButton().performClick();
        StartTest.idleUntil(() -> shows(top().getScreenView(), "Hello once"));
        sendFromTablet("Seen on my tablet"); // arrives after the live copy of the member's own message
        assertEquals(1, Collections.frequency(texts(top().getScreenView()), "Hello once"));
    }

    private void openRoomLive() throws InterruptedException {
        openRoom();
        long subscribed = System.currentTimeMillis() + 2000; // PubNub's first subscribe call answers
        StartTest.idleUntil(() -> System.currentTimeMillis() > subscribed);
    }

    /** A message sent in the open room from the member's second client, once it has arrived live. */
    private void sendFromTablet(String text) throws Exception {
        String jwt = post("/authentication/login", "{\"username\":\"jane.doe\",\"password\":\"Garden-Path-42\"}", null)
                .getString("jwt_token");
        post("/screens/message_rooms/create_message", "{\"message_room_id\":\"" + roomId() + "\",\"body\":\"" + text + "\"}", jwt);
        StartTest.idleUntil(() -> shows(top().getScreenView(), text));
    }

    private Object roomId() {
        return app.attachment.AppUtils.getScreenValue(top().screen, "room_id");
    }
}
