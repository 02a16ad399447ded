package app.screens;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.StartTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** A message sent in a room from a second client arrives live (over PubNub) in the room that is open. */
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
        openRoom();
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
}
