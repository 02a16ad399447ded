/*
 * Renders a photo-upload form field as a grid of picker slots, three per row, and keeps the chosen
 * photos in photosArray, whose order decides which slot shows which photo. Tapping an empty slot
 * opens the attachment picker, whose result is handed to a modal upload screen along with this
 * field. The modal reports back through onPhotoUpdated, which drops photos matching by uuid,
 * appends the new one and redraws the grid with refreshPhotos. Tapping a filled slot opens an edit
 * dialog carrying the slot index. buildFieldValue serialises photosArray under the field name, and
 * minPhotos drives the error state.
 */
package com.gardafen.members.sdk.views

import android.graphics.Color
import android.net.Uri
import android.transition.TransitionManager
import android.util.Base64OutputStream
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.attachment.AppUtils
import app.attachment.AttachmentPicker
import app.attachment.ColorStateUtils
import app.attachment.ColorUtils
import app.attachment.ErrorAwareField
import app.attachment.FieldErrorState
import app.attachment.FieldLabels
import app.attachment.FormFieldView
import app.attachment.PhotoModalViewControllerAction
import app.attachment.TdLog
import app.attachment.AttachmentDialog.openAttachmentStream
import app.screen.BaseScreen
import app.screens.PhotoUploadViewController
import app.thread.ThreadHelper
import app.util.Strings
import app.util.ViewStyler
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.ScreenDialogs
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import display.DensityUtils
import fieldlayout.DefaultTypographyStyle
import fieldlayout.ScreenFieldRenderer
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.IdRes as ViewTags
import org.json.JSONObject
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import java.io.ByteArrayOutputStream

class PhotoPickerField(mainAct: MainActivity, controller: BaseScreen, field: FormField) : LinearLayout(mainAct), FormFieldView, PhotoModalViewControllerAction, ErrorAwareField {
    private val activity = mainAct
    private val controller = controller
    private var errorStatus = false
    private val field: FormField = field
    private val fieldHelper: FieldErrorState
    /**
     * Slot count: defaults to 3 and is replaced by the "photo_upload_limit" hidden field only when
     * the TDFieldOptionAllowMoreImages param is present.
     */
    private var maxPhotos: Int
    /**
     * Read from the "photo_minimum_limit" hidden field; hasEnoughPhotos and refreshPhotos compare
     * the photo count against it.
     */
    private val minPhotos: Int
    private val photoContainer: LinearLayout
    private val photoPicker: AttachmentPicker
    /**
     * Slots in creation order, so position k here is the slot that refreshPhotos pairs with
     * photosArray[k].
     */
    private val pickersArray: ArrayList<PhotoPickerImageView>
    /**
     * One horizontal row per group of up to three slots, indexed in the same order as the click
     * handler's row scan.
     */
    private val rowLayouts: ArrayList<LinearLayout>
    private val errorView: TextView
    val photosArray: ArrayList<Photo>
    private var titleView: FormTextLabelTextView?

    private val pickerClickListener = View.OnClickListener { view ->

        var index = -1

        // Locates the tapped slot by scanning every row, giving index = row * 3 + column; the
        // second row's third slot yields 1 * 3 + 2 = 5. If no child matches, index stays -1.
        for ((viewRow, row) in rowLayouts.withIndex()) {
            val childCount = row.childCount
            if (childCount <= 0) continue

            var viewColumn = 0
            do {
                val child = row.getChildAt(viewColumn)
                // Matches either the row child itself or a view nested inside that child.
                if (child == view || (child is ViewGroup && child.indexOfChild(view) != -1)) {
                    index = viewRow * 3 + viewColumn
                    break
                }
            } while (++viewColumn < childCount)
        }

        activity.hideKeyboard()
        // The cast relies on createPickerView attaching this listener only to PhotoPickerImageView
        // slots; a slot already showing a preview goes to the edit dialog instead of the picker.
        if ((view as PhotoPickerImageView).isPreviewImageSet) {
            openEditDialog(index)
            return@OnClickListener
        }

        // The same two param flags are later copied onto the upload modal in openPhotoModal.
        val useCamera = field.params?.contains("TDFieldOptionShowFilePicker") == true
        val useGallery = field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true

        photoPicker.showRadioOptions(useCamera, useGallery)
    }

    init {
        this.fieldHelper = FieldErrorState(field)
        this.rowLayouts = ArrayList()
        this.photosArray = ArrayList()
        this.maxPhotos = 3
        this.pickersArray = ArrayList()
        // Each picked photo is routed to openPhotoModal rather than added directly, so photosArray
        // changes only through onPhotoUpdated or setFieldValue.
        this.photoPicker = AttachmentPicker(activity, AttachmentPicker.ResultCallback { photo ->
            openPhotoModal(photo)
        })

        this.titleView = null
        // Registers this view on the field so the field object can reach its view.
        field.view = this
        this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        this.orientation = LinearLayout.VERTICAL

        var f = FormField.getFieldByName(field.screen.hiddenFields, "photo_upload_limit")
        var maxPhotos = 3
        // The limit text is used only if the option flag is set; otherwise maxValue is null and
        // the default of 3 stays.
        val maxValue = f?.text?.takeIf { field.params?.contains("TDFieldOptionAllowMoreImages") == true }

        if (maxValue != null) {
            // Non-numeric text keeps the default: "6" gives 6 slots, "abc" leaves 3.
            val toInt = maxValue.toIntOrNull()
            if (toInt != null) {
                maxPhotos = toInt
            }
        }
        this.maxPhotos = maxPhotos

        f = FormField.getFieldByName(field.screen.hiddenFields, "photo_minimum_limit")
        this.minPhotos = AppUtils.parseIntOrZero(f?.text)


        var text = field.title

        if (text.isNullOrBlank()) {
            // With no title, a localized fallback mentioning the slot limit is used.
            text = Strings.localize("Share up to %s photos with the doctor", maxPhotos) ?: ""
        }
        // && binds tighter than ||, so the title is shown when a non-empty text equals
        // field.title, or whenever the limit is 3. A blank title with a limit of 6 therefore shows
        // no title.
        if (text!!.isNotEmpty() && field.title == text || maxPhotos.toInt() == 3) {
            val view = FormTextLabelTextView(activity)
            view.text = text
            ViewStyler.applyTypography(view, DefaultTypographyStyle.body)
            // setErrorStatus swaps between this colour and its error colour.
            view.setTextColor(-11118761)
            addView(view)
            titleView = view
        }
        // Rounds up so a partial group still gets a row: 7 slots give ceil(7 / 3.0) = 3 rows, and
        // 3 slots give 1.
        val rows = Math.ceil(maxPhotos / 3.0).toInt()

        val photoContainer = LinearLayout(activity).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            weightSum = rows.toFloat()
        }
        addView(photoContainer)
        this.photoContainer = photoContainer

        var remainingPhotos = maxPhotos
        var barColor: String?
        barColor = field.color
        // A blank field colour counts as unset, so the screen's bar colour is used instead.
        if (barColor.isNullOrBlank()) {
            barColor = null
        }
        barColor = barColor ?: field.screen?.barColor

        val color = ColorUtils.resolveColor(activity, barColor)
        for (i in 0 until rows) {
            val layout = LinearLayout(activity).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = DensityUtils.dpToPx(10) }
                weightSum = 3.0f
            }
            rowLayouts.add(layout)
            photoContainer.addView(layout)
            // photosArray is empty during construction, so every row after the first starts GONE
            // until refreshPhotos reveals it.
            if (i > 0 && photosArray.count() < 3) layout.visibility = View.GONE

            // Fills each row up to three slots until the limit is used up, so 7 slots are laid out
            // as 3, 3 and 1.
            while (layout.childCount < 3 && remainingPhotos > 0) {
                val pickerView = createPickerView(layout, color)
                pickersArray.add(pickerView)
                val pickerIndex = i * 3 + layout.childCount
                // The index tag is set only while the SDK reports being in the foreground.
                if (GardafenSdk.isInForeground) {
                    pickerView.setTag(ViewTags.PHOTO_INDEX, pickerIndex)
                }
                remainingPhotos--
            }
        }

        val errorView = createErrorView()
        this.errorView = errorView
        addView(errorView)
    }

    /**
     * Name of the upload modal screen, taken from the screen's "modal_screen" value. A JSONObject
     * is converted only through a registered String deserializer, and a missing deserializer is
     * logged rather than thrown. Anything unusable falls back to "ConsultationPhotoModal".
     */
    private val photoModalScreenName: String
        get() {
            val fieldScreen = this.field.screen ?: return "ConsultationPhotoModal"
            val value = AppUtils.valueForKey(fieldScreen, "modal_screen")
            val name = if (value is JSONObject) {
                val registry = JsonDeserializerRegistry
                // a JSON value is only usable through a registered String deserializer
                val deserializer = runCatching {
                    @Suppress("UNCHECKED_CAST")
                    registry.deserializers[String::class] as JsonDeserializer<String>?
                        ?: throw IllegalStateException(
                            "No [" + JsonDeserializer::class.simpleName + "] found for class " + String::class +
                                ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                                ".jsonDeserializableMap"
                        )
                }.onFailure { TdLog.error(registry, it.message) }.getOrNull()
                // If the deserializer is absent or returns null, the JSONObject fails the String
                // cast and the default name applies.
                deserializer?.fromJsonOrNull(value) ?: value as? String
            } else {
                value as? String
            }
            return name ?: "ConsultationPhotoModal"
        }

    private fun createPickerView(layout: LinearLayout, color: Int): PhotoPickerImageView {
        // The second argument is false only for the third slot of a row, because childCount is
        // read before the slot is added.
        val addPhotoButton = PhotoPickerImageView(activity, layout.childCount != 2)
        addPhotoButton.setOnClickListener(pickerClickListener)
        layout.addView(addPhotoButton)
        return addPhotoButton
    }

    /**
     * Stays GONE until setErrorStatus(true) runs while the view holds non-empty text.
     */
    private fun createErrorView(): TextView {
        val errorView = AppCompatTextView(context).apply {
            id = View.generateViewId()
            visibility = View.GONE
            compoundDrawablePadding = DensityUtils.dpToPx(8)
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = DensityUtils.dpToPx(4)
                topMargin = DensityUtils.dpToPx(8)
            }
            setTextColor(Color.BLACK)
            setCompoundDrawablesWithIntrinsicBounds(DrawableRes.errorIcon, 0, 0, 0)
            ViewStyler.tintCompoundDrawables(this, -3591910)
        }
        return errorView
    }

    /**
     * Streams the attachment in 10 KB chunks through a Base64OutputStream, then stores the text
     * and its hash on the photo. Any exception is logged and leaves photo.base64 as it was.
     */
    private fun encodeBase64(photo: Photo) {
        try {
            val openAttachmentStream = openAttachmentStream(activity, photo)
            val bArr = ByteArray(10240)
            val byteArrayOutputStream = ByteArrayOutputStream()
            val base64OutputStream = Base64OutputStream(byteArrayOutputStream, 0)
            while (true) {
                val read = openAttachmentStream.read(bArr)
                if (read != -1) {
                    base64OutputStream.write(bArr, 0, read)
                } else {
                    // Closing flushes the encoder's last partial group and padding, so it has to
                    // happen before the buffer is read.
                    base64OutputStream.close()
                    photo.base64 = byteArrayOutputStream.toString()
                    photo.base64hashCode = photo.base64!!.hashCode()
                    return
                }
            }
        } catch (e: Exception) {
            TdLog.error(this, "error encoding base64")
        }

    }

    /**
     * Returns silently if the tracker has no screen with the resolved name. Otherwise it puts the
     * photo and this field, as the action handler, into the screen's data before presenting.
     */
    private fun openPhotoModal(photo: Photo) {
        val photoModalScreen = GardafenSdk.tracker.findScreen(photoModalScreenName) ?: return
        val data = photoModalScreen.data
        data.put("photo_data", photo)
        data.put("photo_modal_action_data", this)
        val photoUploadViewController = PhotoUploadViewController()
        photoUploadViewController.screen = photoModalScreen
        photoUploadViewController.photoUuid = photo.uuid
        // isEditing is driven by the TDFieldOptionSendBase64 param.
        photoUploadViewController.isEditing = field.params.contains("TDFieldOptionSendBase64")
        photoUploadViewController.useCamera = field.params?.contains("TDFieldOptionShowFilePicker") == true
        photoUploadViewController.useGallery = field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true

        field.screen.barColor?.let {
            photoUploadViewController.screen.barColor = it
        }

        val navigation = activity.navigation

        // Presents over the currently shown modal's navigation controller when there is one,
        // otherwise over the root navigation.
        val viewControllerToPresent = navigation.modalScreen?.navigationController ?: navigation
        viewControllerToPresent.showModalScreen(photoUploadViewController, null)
    }

    private fun openEditDialog(index: Int) {
        // Returns without showing anything when the field has no screen or that screen has no
        // "edit_photo" dialog.
        val dialogDef = ScreenDialogs.dialogByName(field.screen ?: return, "edit_photo") ?: return
        val dialogDefFields = dialogDef.fields
        val removeField = FormField.getFieldByName(dialogDefFields, "remove")
        removeField?.let { FieldLabels.setLabel(it, "index", index) }
        val editField = FormField.getFieldByName(dialogDefFields, "edit")
        editField?.let {
            // With TDFieldOptionDisableEdit, the edit entry is removed from the dialog
            // definition's own field list instead of being labelled.
            if (field.params?.contains("TDFieldOptionDisableEdit") == true) {
                dialogDefFields.remove(editField)
            } else {
                FieldLabels.setLabel(editField, "index", index)
            }
        }
        activity.showScreenDialog(controller, dialogDef)
    }

    /**
     * Prefers the "photo_minimum_error" hidden field's text; if that text is missing or empty, it
     * builds a localized message from minPhotos.
     */
    override fun getFieldErrorMessage(): String? {
        val f = FormField.getFieldByName(field.screen.hiddenFields, "photo_minimum_error")
        val maxValue = f?.text
        if (maxValue == null || maxValue.length == 0) {
            return Strings.localize("Provide at least %s images.", minPhotos)
        }
        return maxValue
    }

    private fun beginTransition() {
        val root = sceneRootForTransition
        if (root != null) {
            TransitionManager.beginDelayedTransition(root)
        }
    }

    /**
     * Resolved once, on the first transition: the nearest ancestor with the scene-root id, or else
     * the direct parent.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        ColorStateUtils.findParentById(this, IdRes.sceneRootId) ?: parent as? ViewGroup
    }

    /**
     * Builds one map per photo, in photosArray order; z adds the "image" path. image_base64
     * appears only when the option is set and encoding has finished. Two photos under a field
     * named "p" give {p: [{uuid, description, ...}, {...}]}.
     */
    fun buildFieldValue(z: Boolean): java.util.HashMap<*, *> {
        val arrayList = ArrayList<Any>()
        for (photo in this.photosArray) {
            val hashMap = HashMap<String, Any?>()
            hashMap.put("uuid", photo.uuid ?: "")
            hashMap.put("description", photo.title ?: "")
            if (photo.uri != null) {
                hashMap.put("uri", photo.uri)
            }

            if (z) {
                hashMap.put("image", photo.pathTo)
            }

            if (this.field.params.contains("TDFieldOptionSendBase64") && photo.base64 != null) {
                hashMap.put("image_base64", photo.base64)
            }

            arrayList.add(hashMap)
        }

        val hashMap2 = HashMap<Any, Any>()
        hashMap2.put(this.field.name, arrayList)
        return hashMap2
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(DimenRes.bottomMargin)
    }

    override fun getField(): FormField {
        return field
    }

    /**
     * The submitted value leaves out the image path.
     */
    override fun getFieldValue(): Any {
        return buildFieldValue(false)
    }

    override fun hasEnoughPhotos(): Boolean {
        return photosArray.count() >= minPhotos
    }

    override fun hasErrorStatus(): Boolean {
        return errorStatus
    }

    /**
     * Removes every entry whose uuid equals the new photo's or replacingUuid, whether or not
     * isReplacing is set. It then appends the photo, so a replaced photo moves to the last slot:
     * [A, B, C] with A' replacing A becomes [B, C, A'].
     */
    override fun onPhotoUpdated(photo: Photo, isReplacing: Boolean, replacingUuid: String?) {
        if (isReplacing) {
            // Encoding runs on a separate thread, so the photo being replaced is matched below by
            // uuid rather than by the hash of its content.
            ThreadHelper.newThread(Runnable { encodeBase64(photo) }, "getBase64String").start()
        }
        val photoIterator = photosArray.iterator()
        while (photoIterator.hasNext()) {
            val photoArrayPhoto = photoIterator.next()
            if (isReplacing) {
                if (photoArrayPhoto.uuid == photo.uuid || (replacingUuid != null && replacingUuid == photoArrayPhoto.uuid)) {
                    photoIterator.remove()
                }
            } else if (photoArrayPhoto.uuid == photo.uuid) {
                photoIterator.remove()
            } else if (replacingUuid != null && replacingUuid == photoArrayPhoto.uuid) {
                photoIterator.remove()
            }
        }

        photosArray.add(photo)
        refreshPhotos()
    }

    override fun refresh() {
        val titleView = titleView
        if (titleView != null) {
            ViewStyler.applyTypography(titleView, DefaultTypographyStyle.body)
        }
    }

    /**
     * First pairs slots with photos: slot k previews photosArray[k] and the rest are reset. Then
     * it shows one row per three of (photos + 1), leaving room for an empty add slot, and hides
     * the rows that follow.
     */
    private fun refreshPhotos() {
        var viewIndex = 0 //iterates through horizontal photo rows
        var previewWidth = 0

        pickersArray.onEach {
            if (pickersArray.indexOf(it) < photosArray.count()) {
                val photo = photosArray[pickersArray.indexOf(it)]
                if (it.width != 0) {
                    // Reuses the last measured slot width; before any slot is laid out this stays
                    // 0, which is why setFieldValue waits for layout.
                    previewWidth = it.width
                }

                AttachmentPicker.loadPreview(context, previewWidth, it, photo.uri, photo.pathTo)

            } else {
                it.reset()
            }

        }

        // With 4 photos, i starts at 5. Row 0 is shown; row 1 gets i = 2, so its first two slots
        // are shown and its third is INVISIBLE. Then i drops to -1, and later rows are hidden.
        var i = photosArray.count() + 1
        while (i > 0 && viewIndex < rowLayouts.count()) {
            val viewRow = rowLayouts[viewIndex]
            viewRow.visibility = View.VISIBLE

            val remainder = i % 3
            if (i < 4) {
                for (iter in 0 until remainder) {
                    viewRow.getChildAt(iter).visibility = View.VISIBLE
                }
            }
            if (viewIndex > 0 && viewRow.childCount == 3) {
                val viewOne = viewRow.getChildAt(1)
                val viewTwo = viewRow.getChildAt(2)

                when (i) {
                    3 -> {
                        viewTwo.visibility = View.VISIBLE
                    }

                    2 -> {
                        viewTwo.visibility = View.INVISIBLE
                    }

                    1 -> {
                        viewTwo.visibility = View.INVISIBLE
                        viewOne.visibility = View.INVISIBLE
                    }
                }
            }
            i -= 3
            viewIndex++
        }

        // Clears the error once the minimum is met; this method never sets the error on.
        if (photosArray.count() >= minPhotos) {
            setErrorStatus(false)
        }

        while (viewIndex < rowLayouts.count()) {
            val layout = rowLayouts[viewIndex]
            layout.visibility = View.GONE
            viewIndex++
        }
    }


    override fun reset() {}

    override fun setErrorMessage(errorMsg: String?) {
        errorView.text = errorMsg
    }

    /**
     * Colours the title and shows the error view only when z is true and the view has text. The
     * error state is passed only to slots without a photo; with no photos, count - 1 is -1, so
     * every slot gets it.
     */
    override fun setErrorStatus(z: Boolean) {
        errorStatus = z

        beginTransition()
        titleView?.setTextColor(if (z) -3591910 else -11118761)

        val text = errorView.text
        val isTextNotEmpty = text != null && text.isNotEmpty()

        errorView.visibility = if (z && isTextNotEmpty) View.VISIBLE else View.GONE

        val disabledPickers = ArrayList<PhotoPickerImageView>()

        pickersArray.onEachIndexed { index, picker ->
            if (index > photosArray.count() - 1) {
                disabledPickers.add(picker)
            }
        }
        disabledPickers.onEach { it.setErrorStatus(z) }
    }

    /**
     * Expects a map holding "attached_images" as a list of maps, and returns silently for any
     * other outer shape. The items are cast unconditionally. Photos are appended to any already
     * present, and the redraw waits for layout.
     */
    override fun setFieldValue(value: Any) {
        val valueHashMap = value as? java.util.HashMap<*, *> ?: return
        val imagesList = valueHashMap.get("attached_images") as? java.util.ArrayList<*> ?: return

        imagesList.onEach {
            val item = it as java.util.HashMap<*, *>

            val photo = Photo(item["image"] as String?, item["description"] as String?, item["uuid"] as String?)
            // set the actual uri of the image
            val uri = item["uri"]
            // Only a real Uri replaces the photo's uri; any other value under "uri" is ignored.
            if (uri is Uri) {
                photo.uri = uri
            }
            photosArray.add(photo)
        }

        photoContainer.addOnLayoutChangeListener(LayoutRunnable())
    }

    /**
     * One-shot listener: redraws once the container has a nonzero width, then unregisters itself.
     * Until then it stays attached across layouts.
     */
    internal inner class LayoutRunnable : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            i: Int,
            i2: Int,
            i3: Int,
            i4: Int,
            i5: Int,
            i6: Int,
            i7: Int,
            i8: Int
        ) {
            if (photoContainer.width != 0) {
                refreshPhotos()
                photoContainer.removeOnLayoutChangeListener(this)
            }
        }
    }

    companion object {
        /**
         * Builds the field and inserts it at the given position through the renderer, then applies
         * field padding. formLayout must be non-null or the !! throws. Returns the renderer's
         * result.
         */
        fun create(activity: MainActivity, formLayout: ViewGroup?, field: FormField, position: Int, controller: BaseScreen): Boolean {
            val photoPickerField = PhotoPickerField(activity, controller, field)
            val addedToParent = ScreenFieldRenderer.addToParent(activity, formLayout!!, position, photoPickerField, field)
            ScreenFieldRenderer.applyFieldPadding(activity, field)
            return addedToParent
        }
    }
}
