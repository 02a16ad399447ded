/*
 * Edits a single photo attachment. bindScreen reads the Photo from screen data, adjusts the name,
 * attachment type and preview fields before super.bindScreen builds the views, and then shows the
 * photo. It also creates an AttachmentPicker, and any non-null photo picked through it is shown in
 * place of the current one. The "/photo_uploads" field action and the "addPhotoToConsult" custom
 * action both go through submitPhotoModal, which either runs PhotoModalCallback through
 * AsyncExecutor or passes the photo to the modal action stored in screen data and then goes back.
 * Files other than PNG, GIF, JPG and JPEG get an icon image instead of a preview.
 */
package app.screens

import android.os.Build
import android.view.inputmethod.EditorInfo
import app.attachment.AttachmentPicker
import app.attachment.PhotoModalCallback
import app.attachment.PhotoModalViewControllerAction
import app.screen.BaseScreen
import app.tasks.AsyncExecutor
import app.util.Strings
import com.gardafen.members.sdk.api.DownloadResult.FileExtension
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CtaFieldView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.PhotoFieldView
import com.gardafen.members.sdk.views.PhotoPickerField

open class PhotoUploadViewController : BaseScreen() {
    companion object {
        
        @JvmField
        val uploadErrorTitle = Strings.localize("Upload Error")
    }

    
    /**
     * Detects whether the here view is in a screen editing state
     */
    var isEditing = false


    
    /**
     * Allows using the camera feature in order to take a picture
     */
    var useCamera = false

    /**
     * Allows picking a file from external resource
     */
    
    var useGallery = false

    
    /**
     *  Detects whether the here view is part of an existing consult
     */
    var photoUuid: String ? = null

    /**
     * Assigned at the start of bindScreen, so reading it before bindScreen throws.
     */
    lateinit var photo: Photo

    @JvmField
    var parentController: BaseScreen? = null

    
    private var attachmentTypeField:FormField? = null
        
    /**
     * Resolved again on every access, and null when the field is missing or its view is not a
     * FormFieldView.
     */
    private val attachmentTypeView:FormFieldView?
        get() = if (attachmentTypeField != null) attachmentTypeField!!.view as? FormFieldView else null
    private var photoPreviewField: FormField? = null
    
    private var photoView: PhotoFieldView? = null

    private var photoNameField: FormField? = null
        
    val photoNameView: FormFieldView?
        get() = if (photoNameField != null) photoNameField!!.view as? FormFieldView else null
    
    @JvmField
    var addToConsultButton: CtaFieldView? = null
    
    private fun submitPhotoModal() {
        val attachmentTypeView = attachmentTypeView
        if (attachmentTypeView != null) {
            // The attachment type is copied into the photo before the branch below, so both submit
            // paths see it.
            photo.type = attachmentTypeView.fieldValue
        }
        // The async callback path is taken when photoUuid is null, differs from photo.uuid, or the
        // "photo_modal_action_data" entry is not a PhotoPickerField. The save-in-place path below
        // runs only when none of these hold.
        if ((photoUuid == null && !isEditing) || photoUuid == null || photoUuid != photo.uuid 
                || screen.data["photo_modal_action_data"] !is PhotoPickerField) {
            if(screen.name == "PhotoModal") {
                // A result is set only when this controller is shown as the screen named
                // "PhotoModal".
                setResult(resultCode)
            }
            AsyncExecutor.execute(PhotoModalCallback(this))
            return
        }
        val action = screen.data["photo_modal_action_data"] as PhotoModalViewControllerAction
        // The controller's uuid and the name field's text replace the photo's values before
        // onPhotoSaved receives it.
        photo.uuid = photoUuid
        if (photoNameView != null) {
            photo.title = photoNameView!!.fieldValue
        }
        action.onPhotoSaved(photo, isEditing)
        activity.onBackPressed()
    }

    /**
     * Stores the photo and updates the preview only for supported image types. When the photo has
     * no data, it hides the loading indicator and shows a download error after 300 ms.
     */
    private fun displayPhoto(newPhoto: Photo) {
        photo = newPhoto
        val extension = newPhoto.getFileExtension(mainActivity)

        var photoFieldView = photoView
        if (photoFieldView != null) {
            if (isUnsupportedImageType(extension)) {
                photoFieldView = null
            }
            photoFieldView?.setPhoto(newPhoto)
        }

        if (!hasPhotoData(newPhoto)) {
            activity.handler.postDelayed({
                activity.contentView.hideLoading()
                activity.showError(Strings.localize("Download Error"))
            }, 300)
        }
    }
    
    /**
     * On API 29 (Q) and above, only a uri counts as data. Below that, a non-empty pathTo or a uri
     * counts, so an empty pathTo with a null uri on API 28 gives false.
     */
    fun hasPhotoData(newPhoto: Photo?): Boolean {
        if (newPhoto == null) return false
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            newPhoto.uri != null
        } else {
            if (newPhoto.pathTo != null && newPhoto.pathTo!!.isNotEmpty()) {
                true
            } else newPhoto.uri != null
        }
    }
    
    override fun onFieldAction(action: FieldAction?, field: FormField?) {
        if (action?.value == "/photo_uploads") {
            submitPhotoModal()
        } else {
            super.onFieldAction(action, field)
        }
    }

    override fun bindScreen(screen: Screen) {
        // Fails if "photo_data" is missing or is not a Photo, because the cast is to a non-null
        // type.
        photo = screen.data["photo_data"] as Photo

        photoNameField = FormField.getFieldByName(screen.fields, "photoName")
        attachmentTypeField = FormField.getFieldByName(screen.fields, "ref_attachment_type_cd")
        photoPreviewField = FormField.getFieldByName(screen.fields, "photoPreview")

        photoNameField?.let {field ->
            field.text = photo.title

            field.color = screen.barColor
        }

        val extension = photo.getFileExtension(mainActivity)

        // These field properties are changed before super.bindScreen(screen) runs, and photoView
        // is read only after it.
        photoPreviewField?.let {field ->
            field.accessibilityLabel = photo.getFileNameWithoutExtension() ?: Strings.localize("Preview")

            if (isUnsupportedImageType(extension)) {
                field.type = "webImage"
                field.params.add("TDFieldOptionTextAlignCenter")
                // The icon path is built from the extension's value, so a value of "pdf" gives
                // "/api/v2/images/pdf_icon.png".
                field.image = "/api/v2/images/${extension.value}_icon.png"
                field.text = "{400,400}"
            }
        }

        super.bindScreen(screen)

        photoView = photoPreviewField?.view as? PhotoFieldView

        val addToConsultButtonField = FormField.getFieldByName(screen.fields, "addToConsultButton")
        addToConsultButton = addToConsultButtonField.view as? CtaFieldView

        // When an existing photo is being edited (photoUuid set), the button reads "Save changes".
        if (photoUuid != null && addToConsultButton != null) {
            addToConsultButton?.setText(Strings.localize("Save changes"))
        }

        displayPhoto(photo)

        // Created last, after the views exist. Its callback passes only non-null photos on to
        // displayPhoto.
        attachmentPicker = AttachmentPicker(mainActivity) { newPhoto -> onUploadResult(newPhoto) }
    }

    override fun onCustomAction(name: String) {
        if (name == "addPhotoToConsult") {
            submitPhotoModal()
        } else if (name == "changePhoto") {
            notifyChangePhoto()
        } else {
            super.onCustomAction(name)
        }
    }

    private fun notifyChangePhoto() {
        attachmentPicker.showRadioOptions(useCamera, useGallery)
    }

    /**
     * Returns true for every extension except the four listed image types.
     */
    private fun isUnsupportedImageType(extension: FileExtension): Boolean {
        return (extension != FileExtension.PNG && extension != FileExtension.GIF
                && extension != FileExtension.JPG && extension != FileExtension.JPEG)
    }

    private fun onUploadResult(newPhoto: Photo?) {
        newPhoto?.let {
            displayPhoto(it)
        }
    }
    
    override fun setImeDoneAction() {
        photoNameView?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
    }
}
