/*
 * Single-image upload screen. On load it creates an attachment picker whose chosen photo opens the
 * PhotoModal screen, and wires the add button so that a click shows picker options chosen from
 * that field's params. The modal receives this screen through its data map; when the dialog
 * delivers a result, onResult goes back once to close the modal and pushes ImageUploadComplete.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;

import app.attachment.TdLog;
import app.attachment.AttachmentPicker;
import app.attachment.AttachmentDialog;
import app.attachment.FormFieldView;

import org.json.JSONObject;

import app.screen.BaseScreen;

public final class ImageUploadScreen extends BaseScreen implements AttachmentDialog.ResultCallback {

    /**
     * Returns silently when no PhotoModal screen is found; the modal gets the photo and this
     * screen through its data map and shares this screen's bar color and params.
     */
    private void attachPhoto(Photo photo) {
        Screen photoModalScreen = GardafenSdk.tracker.findScreen("PhotoModal");
        if (photoModalScreen == null) return;

        photoModalScreen.data.put("photo_data", photo);
        photoModalScreen.data.put("photo_modal_action_data", this);

        PhotoUploadViewController photoModalController = new PhotoUploadViewController();
        photoModalController.screen = photoModalScreen;
        photoModalScreen.barColor = this.screen.barColor;
        photoModalController.parentController = this;
        photoModalScreen.params = this.screen.params;

        // member_id from this screen's built params is forwarded so the modal's own request
        // carries it; buildParams runs again for each read.
        if (buildParams().params.containsKey("member_id")) {
            TdLog.info(this, "adding, member_id to params: " + buildParams().params.get("member_id"));
            photoModalController.request.params.put("member_id", buildParams().params.get("member_id"));
        }

        // present on top of an already shown modal when there is one
        if (this.mainActivity != null) {
            BaseScreen modalScreen = this.mainActivity.navigation.modalScreen;
            // Stacks on the current modal's navigation when that modal has one, otherwise on the
            // main navigation.
            if (modalScreen != null && modalScreen.navigation != null) {
                modalScreen.navigation.showModalScreen(photoModalController, null);
            } else
                this.mainActivity.navigation.showModalScreen(photoModalController, null);
        }
    }

    private void showUploadCompleteScreen() {
        // When ImageUploadComplete cannot be loaded, it logs, goes back once to close the modal,
        // and pushes nothing.
        BaseScreen photoUploadComplete = Screen.loadScreenByName(this.activity, "ImageUploadComplete");
        if (photoUploadComplete == null) {
            TdLog.error(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
            this.activity.onBackPressed();
            return;
        }

        // need to close PhotoModal screen:
        this.activity.onBackPressed();

        // now push upload complete:
        navigation.pushScreenSimple(photoUploadComplete, true);
    }

    @Override
    public void onScreenLoad(Screen screen) {
        super.onScreenLoad(screen);

        // A new picker is made on every load; rejected files show the localized "Unsupported file
        // type" error.
        attachmentPicker = new AttachmentPicker(this.mainActivity, photo -> attachPhoto(photo),
                error -> activity.showError(app.util.Strings.localize("Unsupported file type")));

        // the add button opens the attachment picker
        View view = views.get("addImageButton");
        // Only an add button backed by FormFieldView gets the click listener; otherwise clicks do
        // nothing here.
        if (view instanceof FormFieldView) {
            FormField field = ((FormFieldView)view).getField();
            field.clickActionListener = (clickedField) -> onFieldClick(field, clickedField);
        }
    }

    private void onFieldClick(FormField field, FormField clickedField) {
        updatePickerOptions(field);
    }

    private void updatePickerOptions(FormField field) {
        // Requires field.params to be non-null; the two flags choose a file-only picker and
        // whether radio options always show.
        boolean fileOnly = field.params.contains("TDFieldOptionShowFilePicker");
        boolean alwaysShowRadioOptions = field.params.contains("TDFieldOptionSuppressPhotoOptions");
        attachmentPicker.showRadioOptions(fileOnly, alwaysShowRadioOptions);
    }

    @Override
    public void onResult(JSONObject result) {
        // Every result, whatever its content, leads to the complete screen.
        showUploadCompleteScreen();
    }
}
