package app.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.views.chat.AttachmentImageView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;
import app.screen.ChatScreen;

/** A photo attached in a message room: picked, named and uploaded in the photo modal, sent, and shown in the room. */
public class ChatAttachmentTest extends MessagesSteps {

    @Test
    public void attachedPhotoComesBackInTheRoom() throws Exception {
        Shadows.shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openRoom();
        ((ChatScreen) top()).getInputView().getAttachmentButton().performClick();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose Existing Photo").performClick();
        File png = new File(activity.getCacheDir(), "arm.png");
        Files.write(png.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC"));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof PhotoModalScreen);
        BaseScreen modal = activity.navigationController.modalScreen;
        ((FormFieldView) modal.fieldViews.get("photoName")).setFieldValue("Rash on my arm");
        modal.fieldViews.get("addToConsultButton").performClick();
        StartTest.idleUntil(() -> activity.navigationController.modalScreen == null
                && texts(top().getScreenView()).contains("Rash on my arm"));

        // opened again, the room fetches the message with its image from the server
        activity.navigationController.popScreen(true, false, null);
        StartTest.idleUntil(() -> top() instanceof MessageCenterScreen);
        row("Dr. Maya Chen").performClick();
        StartTest.idleUntil(() -> top() instanceof MessageRoomScreen && attachment() != null);
        ImageView image = attachment().findViewById(com.gardafen.members.sdk.R.id.image1);
        StartTest.idleUntil(() -> image.getDrawable() != null);
        assertTrue(texts(attachment()).toString(), texts(attachment()).contains("Rash on my arm"));
        assertNotNull(image.getDrawable());
    }

    private AttachmentImageView attachment() {
        return find(top().getScreenView());
    }

    private static AttachmentImageView find(android.view.View view) {
        if (view instanceof AttachmentImageView) return (AttachmentImageView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                AttachmentImageView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
