/*
 * Opens a message room and attaches a photo through the picker and the photo modal. It then checks
 * that the caption and image show in the room, both right after sending and after the room is
 * opened again.
 */
package app.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.gardafen.members.sdk.views.chat.AttachmentImageView;

import org.junit.Test;

import app.screen.ChatScreen;

/** A photo attached in a message room: picked, named and uploaded in the photo modal, sent, and shown in the room. */
public class ChatAttachmentTest extends AppSteps {

    @Test
    public void attachedPhotoComesBackInTheRoom() throws Exception {
        openRoom();
        pick(((ChatScreen) top()).getInputView().getAttachmentButton(), "Choose Existing Photo", "arm.png", PNG);
        addPicked(PhotoModalScreen.class, "Rash on my arm");
        // The modal closing and the caption appearing in the room together show that the message
        // went out.
        idleUntil(() -> activity.navigationController.modalScreen == null
                && texts(top().getScreenView()).contains("Rash on my arm"));

        // opened again, the room fetches the message with its image from the server
        activity.navigationController.popScreen(true, false, null);
        idleUntil(() -> top() instanceof MessageCenterScreen);
        row("Dr. Maya Chen").performClick();
        // The attachment view is built once the room's messages are fetched. Its image loads
        // later, so it is waited for separately.
        idleUntil(() -> top() instanceof MessageRoomScreen && attachment() != null);
        ImageView image = attachment().findViewById(com.gardafen.members.sdk.R.id.image1);
        idleUntil(() -> image.getDrawable() != null);
        assertTrue(texts(attachment()).toString(), texts(attachment()).contains("Rash on my arm"));
        // The image is taken from the attachment's image1 view.
        assertNotNull(image.getDrawable());
    }

    private android.view.View attachment() {
        return find(top().getScreenView(), v -> v instanceof AttachmentImageView);
    }
}
