package app.cysarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import com.gardafen.members.sdk.views.ChatInputView;

import org.junit.Test;

import app.screens.AppSteps;

/**
 * The health assistant's live agent: asking for a nurse brings one (the member may then send files);
 * back in the active live-agent chat asks first (the close dialog): Stay keeps the chat, Leave leaves it.
 */
public class LiveAgentCloseTest extends AppSteps {

    @Test
    public void nurseJoinsThenBackAsksBeforeLeavingTheNurse() throws Exception {
        find(activity.getWindow().getDecorView(), "healthAssistantButton").performClick();
        idleUntil(() -> top() instanceof CysaRexChatScreen);
        ChatInputView input = ((CysaRexChatScreen) top()).getInputView();
        assertNotEquals(View.VISIBLE, input.getAttachmentButton().getVisibility());
        input.getEditText().setText("Can I talk to a nurse?");
        input.getMessagingSendButton().performClick();
        idleUntil(() -> texts(top().getScreenView()).contains("A nurse joins the chat now."));
        // liveAgentStatus is_active: the member may now send files to the nurse
        assertEquals(View.VISIBLE, input.getAttachmentButton().getVisibility());

        asksThenStayThenLeave(activity::onBackPressed, "The nurse is still with you.", CysaRexChatScreen.class);
    }
}
