package app.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.gardafen.members.sdk.views.DropDownSpinner;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.attachment.FormFieldView;

/**
 * An image is uploaded (ImageUploadScreen, multipart), then listed (ImagesListScreen) and opened; a
 * photo is taken with the camera app and listed; a document is uploaded and opened from the images list and the files list (ScreenFilesController);
 * a file of a type the upload does not take is refused.
 */
public class AccountImageTest extends AppSteps {

    /** On the upload screen, the file picked with the picker's option. */
    private void pick(String option, String name, byte[] bytes) throws Exception {
        press("uploadImageButton", "ImageUploadInfo");
        pick(view("addImageButton"), option, name, bytes);
    }

    /** Names the picked file in the photo modal and uploads it; then the member's images are shown. */
    private void uploadAs(String title) throws Exception {
        addPicked(PhotoUploadViewController.class, title);
        idleUntil(() -> "ImageUploadComplete".equals(top().screenData.name));
        press("imagesButton", "ImagesList");
        assertTrue(shown().toString(), shown().contains(title));
    }

    /** Taps the list's first row: the file it opens in a viewer. */
    private Intent openedFile() throws Exception {
        find(activity.getWindow().getDecorView(), v -> v instanceof TableRow).performClick();
        ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void imageIsUploadedThenListedAndOpened() throws Exception {
        pick("Choose Existing Photo", "garden.png", PNG);
        // its kind, shown as the placeholder, is picked from the list: the first option, where the
        // spinner already sits (the spinner's own selection, as a device has it)
        idleUntil(() -> activity.navigationController.modalScreen instanceof PhotoUploadViewController);
        View kind = activity.navigationController.modalScreen.fieldViews.get("ref_attachment_type_cd");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            find(kind, v -> v instanceof DropDownSpinner).performClick();
            View list = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
            ((ListView) find(list, v -> v instanceof ListView)).performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        assertEquals("PHOTO", ((FormFieldView) kind).getFieldValue());
        uploadAs("Rash on arm");

        find(activity.getWindow().getDecorView(), v -> v instanceof TableRow).performClick();
        idleUntil(() -> "ImageView".equals(top().screenData.name));
        android.widget.ImageView image = (android.widget.ImageView) view("image");
        idleUntil(() -> image.getDrawable() != null);
        assertEquals("Rash on arm", top().screenData.title);
        assertTrue(image.getDrawable() != null);
    }

    @Test
    public void photoIsTakenThenListed() throws Exception {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press("uploadImageButton", "ImageUploadInfo");
        view("addImageButton").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take Photo").performClick();

        // the camera writes the photo to the content address it is given
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            out.write(PNG);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        uploadAs("Sore throat");
    }

    @Test
    public void documentIsUploadedThenOpenedFromTheImagesAndFilesLists() throws Exception {
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
        pick("Choose File", "report.pdf", pdf);
        uploadAs("Lab report");

        // a file:// address ends the app on Android 7 and later: the viewer gets the provider's, readable
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeath().build());
        Intent viewer = openedFile();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }

        while (!(top() instanceof ConsultHeaderScreen)) {
            int screens = activity.navigationController.screenStack.size();
            activity.onBackPressed();
            idleUntil(() -> activity.navigationController.screenStack.size() < screens);
        }
        press("filesButton", "FilesList");
        assertTrue(shown().toString(), shown().containsAll(List.of("Lab report", "report.pdf")));
        assertFalse(shown().contains("You have no files yet."));
        assertEquals("application/pdf", openedFile().getType());
    }

    @Test
    public void pickerOpensWithoutTheStorageWritePermission() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        press("uploadImageButton", "ImageUploadInfo");
        view("addImageButton").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose Existing Photo") != null);
    }

    @Test
    public void fileOfAnotherTypeIsRefused() throws Exception {
        pick("Choose File", "notes.txt", "a note".getBytes());
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unsupported file type", error());
        assertEquals("ImageUploadInfo", top().screenData.name);
    }
}
