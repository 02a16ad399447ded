package app.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.MicButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import res.IdRes;

/** Back or a side-menu item in the voice chat during a live chat asks first (exit_confirmation_*): Stay keeps it, Leave ends it. */
public class VoiceChatExitTest extends MessagesSteps {

    @Test
    public void backAsksBeforeLeavingTheLiveChat() throws Exception {
        send(openVoiceChat(), "Can I talk to a nurse?");
        answer("A nurse joins the chat now.");

        backAsksThenStayThenLeave("Leaving ends your chat with the nurse.", TtsChatScreen.class);
        send(openVoiceChat(), "I have had a cough and a headache for 2 days");
        answer("Rest and drink fluids; request a visit if it lasts more than 3 days."); // the assistant again: the live chat ended
    }

    @Test
    public void menuAsksBeforeLeavingTheLiveChat() throws Exception {
        send(openVoiceChat(), "Can I talk to a nurse?");
        answer("A nurse joins the chat now.");

        asksThenStayThenLeave(this::homeFromMenu, "Leaving ends your chat with the nurse.", TtsChatScreen.class);
        send(openVoiceChat(), "I have had a cough and a headache for 2 days");
        answer("Rest and drink fluids; request a visit if it lasts more than 3 days."); // the live chat ended
    }

    /** The side menu's Home item, as the member taps it. */
    private void homeFromMenu() {
        activity.findViewById(IdRes.menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.sideMenu.menuScreen.fieldViews.get("homeItem").performClick();
    }

    private ChatInputView openVoiceChat() throws InterruptedException {
        find(activity.getWindow().getDecorView(), "voiceChatButton").performClick();
        StartTest.idleUntil(() -> top() instanceof TtsChatScreen);
        return ((TtsChatScreen) top()).getInputView();
    }

    private static void send(ChatInputView input, String text) {
        input.getEditText().setText(text);
        for (int i = 0; i < input.getChildCount(); i++) // the mic button sends while there is text
            if (input.getChildAt(i) instanceof MicButton) input.getChildAt(i).performClick();
    }

    /** The answer comes through the chat's polling service, which the program starts. */
    private void answer(String last) throws InterruptedException {
        Intent[] started = {null};
        StartTest.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null);
        Robolectric.buildService(ChatPollingService.class, started[0]).create().startCommand(0, 1);
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains(last));
        assertTrue(texts(top().getScreenView()).toString(), texts(top().getScreenView()).contains(last));
    }
}
