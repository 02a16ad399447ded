package app.cysarex;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.ChatInputView;

import org.junit.Test;

import app.screens.MessagesSteps;

/** Back in an active live-agent chat asks first (the close dialog): Stay keeps the chat, Leave leaves it. */
public class LiveAgentCloseTest extends MessagesSteps {

    @Test
    public void backAsksBeforeLeavingTheNurse() throws Exception {
        find(activity.getWindow().getDecorView(), "healthAssistantButton").performClick();
        StartTest.idleUntil(() -> top() instanceof CysaRexChatScreen);
        ChatInputView input = ((CysaRexChatScreen) top()).getInputView();
        input.getEditText().setText("I want a nurse");
        input.getMessagingSendButton().performClick();
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains("A nurse joins the chat now."));

        backAsksThenStayThenLeave("The nurse is still with you.", CysaRexChatScreen.class);
    }
}
