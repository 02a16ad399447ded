/*
 * Robolectric tests of messaging from the home screen: the message center's threads, a thread and
 * a reply to it, a message room's send, blank-message refusal and older pages, the inbox's paging
 * and chats, and the health assistant. `send` drives a chat input and reports whether sending was
 * enabled. `scrollTo` moves the top screen's scroll view and fires its scroll listeners by hand,
 * which is what triggers loading older content. `openInbox` switches the message center to its
 * inbox and waits for its first row.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.views.ChatInputView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.attachment.FormFieldView;
import app.cysarex.CysaRexChatScreen;
import app.screen.BaseScreen;
import app.screen.ChatScreen;

/** The message center, a thread and its reply, the inbox's pages, a message room, the care team's chat and the health assistant, from the home screen. */
public class MessagesTest extends AppSteps {

    /** Types the text in the chat input and presses send; true when the send button was enabled. */
    private boolean send(String text) throws InterruptedException {
        ChatInputView input = ((ChatScreen) top()).getInputView();
        input.getEditText().setText(text);
        // Read before the click, so the result reflects the typed text and not the state after
        // sending.
        boolean enabled = input.getMessagingSendButton().isEnabled();
        input.getMessagingSendButton().performClick();
        // Blank text never shows on screen, so the wait ends at once for it instead of waiting for
        // text that cannot appear.
        idleUntil(() -> text.trim().isEmpty() || texts(top().getScreenView()).contains(text));
        return enabled;
    }

    /** Scrolls the screen; the scroll listeners hear of it as after a frame is drawn (Robolectric draws none). */
    private void scrollTo(int y) throws Exception {
        top().scrollView.scrollTo(0, y);
        // `dispatchOnScrollChanged` is not public, so it is looked up by name and made accessible
        // before it is invoked.
        java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(top().scrollView.getViewTreeObserver());
        idleUntil(() -> true);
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
        idleUntil(() -> top() instanceof ConsultMessageScreen);
        List<String> shown = texts(top().getScreenView());
        assertTrue(shown.toString(), shown.contains("Your blood count is normal.") && shown.contains("Thank you, doctor."));
    }

    @Test
    public void sentMessageComesBackInTheNextFetch() throws Exception {
        openRoom();
        assertTrue(send("Is ibuprofen fine with it?"));
        // Leaving and reopening the room makes it fetch its messages again from the server.
        activity.navigationController.popScreen(true, false, null); // back, as the bar's back button does
        idleUntil(() -> top() instanceof MessageCenterScreen);
        assertEquals("Messages", activity.navigationController.titleView.getText().toString()); // the revealed screen's title
        row("Dr. Maya Chen").performClick();
        idleUntil(() -> top() instanceof MessageRoomScreen && texts(top().getScreenView()).contains("Is ibuprofen fine with it?"));
        assertTrue(texts(top().getScreenView()).contains("Is ibuprofen fine with it?"));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        openRoom();
        int shown = texts(top().getScreenView()).size();
        // Three spaces leave the send button disabled, and no new text appears.
        assertFalse(send("   "));
        assertEquals(shown, texts(top().getScreenView()).size());
    }

    @Test
    public void olderMessagesLoad() throws Exception {
        openRoom();
        assertFalse(texts(top().getScreenView()).contains("Hello Jane, how is the new medication?"));
        // Going top, bottom, top makes the last move a real change of position; reaching the top
        // then loads the older page.
        scrollTo(0);
        // `ScrollView.scrollTo` clamps to the scrollable range, so `MAX_VALUE` lands at the
        // bottom.
        scrollTo(Integer.MAX_VALUE);
        scrollTo(0);
        idleUntil(() -> texts(top().getScreenView()).contains("Hello Jane, how is the new medication?"));
        assertTrue(texts(top().getScreenView()).contains("Hello Jane, how is the new medication?"));
    }

    @Test
    public void replyToAThreadIsAdded() throws Exception {
        openMessageCenter();
        row("Your lab results").performClick();
        idleUntil(() -> top() instanceof ConsultMessageScreen);
        row("Reply").performClick();
        // The reply form opens as the navigation controller's modal screen, not on the stack.
        idleUntil(() -> activity.navigationController.modalScreen instanceof MessageCenterRootScreen);
        BaseScreen reply = activity.navigationController.modalScreen;
        ((FormFieldView) reply.fieldViews.get("body")).setFieldValue("Thanks, see you soon.");
        reply.fieldViews.get("sendReplyButton").performClick();
        // Both conditions are needed: the modal closes first, then the thread shows the new reply.
        idleUntil(() -> activity.navigationController.modalScreen == null
                && texts(top().getScreenView()).contains("Thanks, see you soon."));
        assertTrue(texts(top().getScreenView()).contains("Thanks, see you soon."));
    }

    @Test
    public void careTeamChatOpensAndTakesAMessage() throws Exception {
        openInbox();
        row("Care team chat").performClick();
        // The care team's chat also opens as a modal.
        idleUntil(() -> activity.navigationController.modalScreen instanceof QuickbloxChatScreen);
        ChatScreen chat = (ChatScreen) activity.navigationController.modalScreen;
        assertTrue(chat.getInputView().isShown()); // the chat's input stays on screen once the messages are drawn
        chat.getInputView().getEditText().setText("Can I get a refill?");
        chat.getInputView().getMessagingSendButton().performClick();
        idleUntil(() -> texts(chat.getScreenView()).contains("Can I get a refill?"));
        assertTrue(texts(chat.getScreenView()).contains("Can I get a refill?"));
    }

    @Test
    public void olderInboxPageLoadsItsClosedChatDoesNotOpenAndTheNextRowDoes() throws Exception {
        openInbox();
        // This row belongs to an older inbox page that is not loaded yet.
        assertNull(row("Night nurse chat"));
        scrollTo(0);
        // Scrolling to the bottom loads the next page.
        scrollTo(Integer.MAX_VALUE);
        idleUntil(() -> row("Night nurse chat") != null);
        row("Night nurse chat").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This chat is closed"));
        // A closed chat shows a dialog and opens no modal.
        assertNull(activity.navigationController.modalScreen);
        // Dismissed so the next row can be pressed.
        ShadowDialog.getLatestDialog().dismiss();
        row("Dr. Maya Chen").performClick();
        idleUntil(() -> top() instanceof MessageRoomScreen);
        assertTrue(top() instanceof MessageRoomScreen);
    }

    private void openInbox() throws InterruptedException {
        openMessageCenter();
        find(top().getScreenView(), "Inbox").performClick();
        idleUntil(() -> row("Care team chat") != null);
    }

    @Test
    public void healthAssistantAnswers() throws Exception {
        find(activity.getWindow().getDecorView(), "healthAssistantButton").performClick();
        idleUntil(() -> top() instanceof CysaRexChatScreen);
        send("I have had a fever and a cough for 4 days");
        // The answer repeats the symptoms and their duration taken from the message.
        String answer = "You mentioned fever, cough for 4 days. Please request a visit with a doctor today.";
        idleUntil(() -> texts(top().getScreenView()).contains(answer));
        assertTrue(texts(top().getScreenView()).toString(), texts(top().getScreenView()).contains(answer));
    }
}
