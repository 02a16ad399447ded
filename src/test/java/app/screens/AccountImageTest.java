package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;

/** An image is uploaded (ImageUploadScreen, multipart), then listed (ImagesListScreen) and opened. */
public class AccountImageTest extends AccountSteps {

    @Test
    public void imageIsUploadedThenListedAndOpened() throws Exception {
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pressAndWait("uploadImageButton", "ImageUploadInfo");
        view("addImageButton").performClick();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView
                && "Choose Existing Photo".equals(((TextView) v).getText().toString())).performClick();
        java.io.File png = new java.io.File(activity.getCacheDir(), "garden.png");
        java.nio.file.Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC"));
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof PhotoUploadViewController);
        BaseScreen modal = activity.navigationController.modalScreen;
        ((FormFieldView) modal.fieldViews.get("photoName")).setFieldValue("Rash on arm");
        modal.fieldViews.get("addToConsultButton").performClick();
        StartTest.idleUntil(() -> "ImageUploadComplete".equals(top().screenData.name));
        pressAndWait("imagesButton", "ImagesList");
        assertTrue(shown(), shown().contains("Rash on arm"));

        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.rows.TableRow).performClick();
        StartTest.idleUntil(() -> "ImageView".equals(top().screenData.name));
        android.widget.ImageView image = (android.widget.ImageView) view("image");
        StartTest.idleUntil(() -> image.getDrawable() != null);
        assertEquals("Rash on arm", top().screenData.title);
        assertTrue(image.getDrawable() != null);
    }
}
