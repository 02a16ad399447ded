package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.MicButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.attachment.FormFieldView;
import app.cysarex.CysaRexChatScreen;
import app.screen.BaseScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** The voice chat from the home screen: the member's text goes to the server, the answer comes by polling. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {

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

    /** The texts shown in the view, in order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The field view of that name on the screen (a home section's button). */
    private static View find(View root, String name) {
        if (root instanceof FormFieldView && ((FormFieldView) root).getField() != null
                && name.equals(((FormFieldView) root).getField().name)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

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
