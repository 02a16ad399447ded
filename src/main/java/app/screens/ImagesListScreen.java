/*
 * List screen of uploaded images or files built from the images array inside screen_data. Each
 * JSON entry becomes a non-navigating row labelled by its description, with a sub-label from
 * sub_label or its formatted creation time. The add button opens an attachment picker whose photo
 * is handed to a modal screen named by the screen data, and the modal's result closes it, feeds
 * the JSON back into the list and scrolls to the top.
 */
package app.screens;

import android.text.SpannableStringBuilder;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;

import app.attachment.AppUtils;
import app.attachment.AttachmentPicker;
import app.attachment.AttachmentDialog;
import app.list.ListItem;

import org.json.JSONArray;
import org.json.JSONObject;

import app.screen.BaseScreen;

public final class ImagesListScreen extends ListScreen implements AttachmentDialog.ResultCallback {
    /**
     * A String under modal_screen in the screen data names the modal; any other value or none
     * falls back to "PhotoModal".
     */
    private String getModalScreenName() {
        Object result = AppUtils.getDataValue(this.screen, "modal_screen");
        if (result instanceof String)
            return (String)result;
        return "PhotoModal";
    }

    /**
     * Returns silently when the named screen is not found; the modal gets the photo and this list
     * through its data map.
     */
    private void openPhotoModal(Photo photo) {
        Screen photoModalScreen = GardafenSdk.tracker.findScreen(getModalScreenName());
        if (photoModalScreen == null) return;

        photoModalScreen.data.put("photo_data", photo);
        photoModalScreen.data.put("photo_modal_action_data", this);

        PhotoUploadViewController photoModalController = new PhotoUploadViewController();
        photoModalController.screen = photoModalScreen;

        photoModalScreen.barColor = this.screen.barColor;
        photoModalController.parentController = this;
        photoModalScreen.params = this.screen.params;

        // member_id is forwarded so the modal's request carries it; buildParams runs again for
        // each read.
        if (this.buildParams().params.containsKey("member_id"))
            photoModalController.request.params.put("member_id", this.buildParams().params.get("member_id"));

        // present on top of an already shown modal when there is one
        BaseScreen modalScreen = this.mainActivity.navigation.modalScreen;
        if (modalScreen != null && modalScreen.navigation != null)
            modalScreen.navigation.showModalScreen(photoModalController, null);
        else
            this.mainActivity.navigation.showModalScreen(photoModalController, null);
    }

    @Override
    public String getAddButtonTitle() {
        // A String footer_text in the screen data replaces the localized "Add File" label.
        Object result = AppUtils.getDataValue(this.screen, "footer_text");
        if (result instanceof String)
            return (String)result;
        return GardafenSdk.analytics.localize("Add File");
    }

    @Override
    public JSONArray getScreenListData() {
        // Returns null when screen_data is not a JSONObject; optJSONArray also gives null when
        // images is missing or not an array.
        Object screenData = this.screen.data.get("screen_data");
        if (screenData instanceof JSONObject)
            return ((JSONObject)screenData).optJSONArray("images");
        return null;
    }

    @Override
    public String getEmptyTitle(boolean isSyncing) {
        // Only a screen named ImagesList shows its own title as the empty text.
        if (this.screen.name.equals("ImagesList"))
            return this.screen.title;
        return super.getEmptyTitle(isSyncing);
    }

    @Override
    public void buildRowItems() {
        // Without data the previous rows are kept as they are.
        if (listData == null)
            return;

        // Rows are cleared before rebuilding so repeated calls do not duplicate them.
        rowItems.clear();

        for (int i = 0; i < listData.length(); i++) {
            JSONObject item = listData.optJSONObject(i);
            if (item == null)
                continue;

            // optString yields "" for a missing key, so entries without sub_label fall back to
            // created_at, formatted and with " at " replaced by a line break, giving a date line
            // and a time line.
            String subLabelText = item.optString("sub_label");
            final SpannableStringBuilder subLabelSpannable;
            if (subLabelText.isEmpty()) {
                String itemDate = item.optString("created_at");
                itemDate = AppUtils.formatTimestamp(null, itemDate).replace(" at ", "\n");
                subLabelSpannable = new SpannableStringBuilder(itemDate);
            } else {
                subLabelSpannable = new SpannableStringBuilder(subLabelText);
                AppUtils.styleSubLabel(subLabelSpannable, subLabelText);
            }

            ListItem listItem = new ListItem(item.optString("description"), subLabelSpannable, item, this);
            listItem.showCarrot = false;
            // Missing keys take the opt defaults: false disables the row, and both IDs become 0.
            listItem.enabled = item.optBoolean("user_interaction_enabled");
            listItem.memberID = item.optInt("member_id");
            listItem.attachmentID = item.optInt("member_attachment_id");
            listItem.iconPath = item.optString("icon_download_path");
            rowItems.add(listItem);
        }
    }

    @Override
    public void onScreenLoad(Screen screen) {
        super.onScreenLoad(screen);

        attachmentPicker = new AttachmentPicker(this.mainActivity, photo -> openPhotoModal(photo),
                error -> activity.showError(app.util.Strings.localize("Unsupported file type")));
    }
    
    @Override
    public void onResult(JSONObject result) {
        // The order matters: going back closes the modal, the base result handling refreshes the
        // list, then the view scrolls to the top.
        this.activity.onBackPressed();
        super.onJsonResult(result);
        scrollView.scrollTo(0,0);
    }

    @Override
    public void onAddClicked() {
        // Screen-level params choose a file-only picker and whether photo options are suppressed.
        attachmentPicker.showRadioOptions(
                this.screen.params.contains("TDScreenOptionShowFilePicker"),
                this.screen.params.contains("TDScreenOptionSuppressPhotoOptions"));
    }
}
