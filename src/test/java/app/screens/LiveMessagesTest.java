/*
 * Tests that a message posted into the open room by a second client shows up live on the chat
 * screen, and that the member's own message is not doubled when its live copy comes back. The
 * second client is plain `HttpURLConnection` calls to the stub server: it signs in as the same
 * member, then posts into the room whose id is read from the top screen. `openRoomLive` opens a
 * room and waits a fixed real time before any message is posted.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.views.ChatInputView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.screen.ChatScreen;

import stubserver.StubServer;

/** A message sent in a room from a second client arrives live (over PubNub) in the room that is open; the member's own shows once. */
public class LiveMessagesTest extends AppSteps {

    /** A request of the second client to the server; its answer. */
    private static JSONObject post(String path, String body, String jwt) throws Exception {
        // `setDoOutput(true)` turns the request into a POST with the given body. `getInputStream`
        // throws on an error status, so a failed request fails the test, and a successful answer
        // must be a JSON object.
        HttpURLConnection http = (HttpURLConnection) new URL(StubServer.baseUrl() + path).openConnection();
        // Left unset for the login call, which has no token yet.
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
        assertTrue(texts(top().getScreenView()).contains("Sent from my tablet"));
    }

    @Test
    public void ownMessageShowsOnceWhenItsLiveCopyArrives() throws Exception {
        openRoomLive();
        // Sends through the screen's own input view, as a member typing would.
        ChatInputView input = ((ChatScreen) top()).getInputView();
        input.getEditText().setText("Hello once");
        input.getMessagingSendButton().performClick();
        idleUntil(() -> texts(top().getScreenView()).contains("Hello once"));
        // Waiting for this second message to show also gives the first message's live copy time to
        // be delivered before the count is taken.
        sendFromTablet("Seen on my tablet"); // arrives after the live copy of the member's own message
        // The live copy is expected to be matched to the message already on screen rather than
        // added.
        assertEquals(1, Collections.frequency(texts(top().getScreenView()), "Hello once"));
    }

    private void openRoomLive() throws InterruptedException {
        openRoom();
        // Measured in wall-clock time, not looper time, so the two seconds elapse however fast the
        // looper idles.
        long subscribed = System.currentTimeMillis() + 2000; // PubNub's first subscribe call answers
        idleUntil(() -> System.currentTimeMillis() > subscribed);
    }

    /** A message sent in the open room from the member's second client, once it has arrived live. */
    private void sendFromTablet(String text) throws Exception {
        // Signs in on every call, so each message is posted with a fresh token for the same
        // member.
        String jwt = post("/authentication/login", "{\"username\":\"jane.doe\",\"password\":\"Garden-Path-42\"}", null)
                .getString("jwt_token");
        // The text is put into the JSON body without escaping, so it must hold no quotes or
        // backslashes.
        post("/screens/message_rooms/create_message", "{\"message_room_id\":\"" + roomId() + "\",\"body\":\"" + text + "\"}", jwt);
        idleUntil(() -> texts(top().getScreenView()).contains(text));
    }

    private Object roomId() {
        // Reads the room id from the open screen's values, so a room screen must be on top.
        return app.attachment.AppUtils.getScreenValue(top().screen, "room_id");
    }
}
