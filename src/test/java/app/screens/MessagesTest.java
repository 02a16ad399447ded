package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.ChatInputView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.attachment.FormFieldView;
import app.cysarex.CysaRexChatScreen;
import app.screen.BaseScreen;
import app.screen.ChatScreen;
import screens2.LoginScreen;
import stubserver.StubServer;

/** The message center, a thread, a message room and the health assistant, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        // one server for the class: the program keeps its base URL in statics between tests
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

    /** The first view under root that is or holds the text (a field of a home section, a row). */
    private static View find(View root, String text) {
        if (root instanceof FormFieldView && ((FormFieldView) root).getField() != null
                && text.equals(((FormFieldView) root).getField().name)) return root;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The row of the list that shows the text. */
    private View row(String text) {
        for (int i = 0; i < top().listContainer.getChildCount(); i++)
            if (texts(top().listContainer.getChildAt(i)).contains(text)) return top().listContainer.getChildAt(i);
        return null;
    }

    private void openMessageCenter() throws InterruptedException {
        find(activity.getWindow().getDecorView(), "messageCenterButton").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageCenterScreen && row("Your lab results") != null);
    }

    private void openRoom() throws InterruptedException {
        openMessageCenter();
        find(top().getScreenView(), "Inbox").performClick();
        StartTest.idleUntil(() -> row("Dr. Maya Chen") != null);
        row("Dr. Maya Chen").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageRoomScreen);
    }

    /** Types the text in the chat input and presses send; true when the send button was enabled. */
    private boolean send(String text) throws InterruptedException {
        ChatInputView input = ((ChatScreen) top()).getInputView();
        input.getEditText().setText(text);
        boolean enabled = input.getMessagingSendButton().isEnabled();
        input.getMessagingSendButton().performClick();
        StartTest.idleUntil(() -> text.trim().isEmpty() || texts(top().getScreenView()).contains(text));
        return enabled;
    }

    /** Scrolls the screen; the scroll listeners hear of it as after a frame is drawn (Robolectric draws none). */
    private void scrollTo(int y) throws Exception {
        top().scrollView.scrollTo(0, y);
        java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(top().scrollView.getViewTreeObserver());
        StartTest.idleUntil(() -> true);
    }

    @Test
    public void messageCenterListsThreads() throws Exception {
        openMessageCenter();
        assertNotNull(row("Flu shot reminder"));
        assertTrue(texts(row("Your lab results")).contains("Thank you, doctor."));
    }

    @Test
    public void threadOpens() throws Exception {
        openMessageCenter();
        row("Your lab results").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultMessageScreen);
        List<String> shown = texts(top().getScreenView());
        assertTrue(shown.toString(), shown.contains("Your blood count is normal.") && shown.contains("Thank you, doctor."));
    }

    @Test
    public void sentMessageComesBackInTheNextFetch() throws Exception {
        openRoom();
        assertTrue(send("Is ibuprofen fine with it?"));
        activity.navigationController.popScreen(true, false, null); // back, as the bar's back button does
        StartTest.idleUntil(() -> top() instanceof MessageCenterScreen);
        row("Dr. Maya Chen").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageRoomScreen && texts(top().getScreenView()).contains("Is ibuprofen fine with it?"));
        assertTrue(texts(top().getScreenView()).contains("Is ibuprofen fine with it?"));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        openRoom();
        int shown = texts(top().getScreenView()).size();
        assertFalse(send("   "));
        assertEquals(shown, texts(top().getScreenView()).size());
    }

    @Test
    public void olderMessagesLoad() throws Exception {
        openRoom();
        assertFalse(texts(top().getScreenView()).contains("Hello Jane, how is the new medication?"));
        scrollTo(0);
        scrollTo(Integer.MAX_VALUE);
        scrollTo(0);
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains("Hello Jane, how is the new medication?"));
        assertTrue(texts(top().getScreenView()).contains("Hello Jane, how is the new medication?"));
    }

    @Test
    public void healthAssistantAnswers() throws Exception {
        find(activity.getWindow().getDecorView(), "healthAssistantButton").performClick();
        StartTest.idleUntil(() -> top() instanceof CysaRexChatScreen);
        send("I have had a fever and a cough for 4 days");
        String answer = "You mentioned fever, cough for 4 days. Please request a visit with a doctor today.";
        StartTest.idleUntil(() -> texts(top().getScreenView()).contains(answer));
        assertTrue(texts(top().getScreenView()).toString(), texts(top().getScreenView()).contains(answer));
    }
}
