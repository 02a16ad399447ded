package app.cysarex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.ChatInputView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.screens.ConsultHeaderScreen;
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

        activity.onBackPressed();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("The nurse is still with you."));
        find(dialog.getWindow().getDecorView(), "Stay").performClick();
        StartTest.idleUntil(() -> !dialog.isShowing());
        assertTrue(top() instanceof CysaRexChatScreen);

        activity.onBackPressed();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        find(again.getWindow().getDecorView(), "Leave").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
        assertFalse(again.isShowing());
    }
}
