package app.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.gardafen.members.sdk.StartTest;

import org.junit.Test;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;

/**
 * An image is uploaded (ImageUploadScreen, multipart), then listed (ImagesListScreen) and opened; a
 * document is uploaded and opened from the images list and the files list (ScreenFilesController);
 * a file of a type the upload does not take is refused.
 */
public class AccountImageTest extends AccountSteps {

    /** On the upload screen: the picker's option, and the file the picker gives back. */
    private void pick(String option, String name, byte[] bytes) throws Exception {
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view("addImageButton").performClick();
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView
                && option.equals(((TextView) v).getText().toString())).performClick();
        java.io.File file = new java.io.File(activity.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), bytes);
        ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)));
    }

    /** Names the picked file in the photo modal and uploads it; then the member's images are shown. */
    private void uploadAs(String title) throws Exception {
        StartTest.idleUntil(() -> activity.navigationController.modalScreen instanceof PhotoUploadViewController);
        BaseScreen modal = activity.navigationController.modalScreen;
        ((FormFieldView) modal.fieldViews.get("photoName")).setFieldValue(title);
        modal.fieldViews.get("addToConsultButton").performClick();
        StartTest.idleUntil(() -> "ImageUploadComplete".equals(top().screenData.name));
        pressAndWait("imagesButton", "ImagesList");
        assertTrue(shown(), shown().contains(title));
    }

    /** Taps the list's first row: the file it opens in a viewer. */
    private Intent openedFile() throws Exception {
        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.rows.TableRow).performClick();
        ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        StartTest.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void imageIsUploadedThenListedAndOpened() throws Exception {
        pressAndWait("uploadImageButton", "ImageUploadInfo");
        pick("Choose Existing Photo", "garden.png", java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC"));
        uploadAs("Rash on arm");

        find(activity.getWindow().getDecorView(), v -> v instanceof com.gardafen.members.sdk.views.rows.TableRow).performClick();
        StartTest.idleUntil(() -> "ImageView".equals(top().screenData.name));
        android.widget.ImageView image = (android.widget.ImageView) view("image");
        StartTest.idleUntil(() -> image.getDrawable() != null);
        assertEquals("Rash on arm", top().screenData.title);
        assertTrue(image.getDrawable() != null);
    }

    @Test
    public void documentIsUploadedThenOpenedFromTheImagesAndFilesLists() throws Exception {
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
        pressAndWait("uploadImageButton", "ImageUploadInfo");
        pick("Choose File", "report.pdf", pdf);
        uploadAs("Lab report");

        Intent viewer = openedFile();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertArrayEquals(pdf, java.nio.file.Files.readAllBytes(new java.io.File(viewer.getData().getPath()).toPath()));

        while (!(top() instanceof ConsultHeaderScreen)) {
            int screens = activity.navigationController.screenStack.size();
            activity.onBackPressed();
            StartTest.idleUntil(() -> activity.navigationController.screenStack.size() < screens);
        }
        pressAndWait("filesButton", "FilesList");
        assertTrue(shown(), shown().contains("Lab report|") && shown().contains("report.pdf|"));
        assertEquals("application/pdf", openedFile().getType());
    }

    @Test
    public void fileOfAnotherTypeIsRefused() throws Exception {
        pressAndWait("uploadImageButton", "ImageUploadInfo");
        pick("Choose File", "notes.txt", "a note".getBytes());
        StartTest.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unsupported file type", error());
        assertEquals("ImageUploadInfo", top().screenData.name);
    }
}
