package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.MicButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import app.cysarex.CysaRexChatScreen;

/** The voice chat from the home screen: the member's text goes to the server, the answer comes by polling. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest extends MessagesSteps {

    @Test
    public void answerArrivesByPollingUntilStop() throws Exception {
        find(activity.getWindow().getDecorView(), "voiceChatButton").performClick();
        StartTest.idleUntil(() -> top() instanceof TtsChatScreen);
        ChatInputView input = ((TtsChatScreen) top()).getInputView();
        input.getEditText().setText("I have had a cough and a headache for 2 days");
        for (int i = 0; i < input.getChildCount(); i++)
            if (input.getChildAt(i) instanceof MicButton) input.getChildAt(i).performClick(); // in send mode with text
        Intent[] started = {null};
        StartTest.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null);
        assertEquals(ChatPollingService.class.getName(), started[0].getComponent().getClassName());
        ServiceController<ChatPollingService> polling = Robolectric.buildService(ChatPollingService.class, started[0]).create();
        polling.startCommand(0, 1);
        String advice = "Rest and drink fluids; request a visit if it lasts more than 3 days.";
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains(advice));
        List<String> shown = texts(top().getScreenView());
        int said = shown.indexOf("I have had a cough and a headache for 2 days");
        assertTrue(shown.toString(), said >= 0 && shown.indexOf("You mentioned cough, headache for 2 days.") > said
                && shown.indexOf(advice) > said);
        StartTest.idleUntil(() -> shadowOf(polling.get()).isStoppedBySelf());
        assertTrue(shadowOf(polling.get()).isStoppedBySelf());
    }

    @Test
    public void liveAgentJoinsTheAssistantChat() throws Exception {
        find(activity.getWindow().getDecorView(), "healthAssistantButton").performClick();
        StartTest.idleUntil(() -> top() instanceof CysaRexChatScreen);
        ChatInputView input = ((CysaRexChatScreen) top()).getInputView();
        assertNotEquals(View.VISIBLE, input.getAttachmentButton().getVisibility());
        input.getEditText().setText("Can I talk to a nurse?");
        input.getMessagingSendButton().performClick();
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains("A nurse joins the chat now."));
        // liveAgentStatus is_active: the member may now send files to the nurse
        assertEquals(View.VISIBLE, input.getAttachmentButton().getVisibility());
    }
}
