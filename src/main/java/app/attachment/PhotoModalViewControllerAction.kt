/*
 * The two-way link between the photo modal and its opener. Implementers supply hasEnoughPhotos and
 * onPhotoUpdated, and onPhotoSaved is built on onPhotoUpdated.
 */
package app.attachment

import com.gardafen.members.sdk.data.Photo

/**
 * What opens the photo modal (PhotoUploadViewController) for its own photos and takes them back
 * from it: a photo picker field. The modal finds it in its screen data ("photo_modal_action_data").
 */
interface PhotoModalViewControllerAction {

    /** Whether the opener holds as many photos as it needs. */
    fun hasEnoughPhotos(): Boolean

    /**
     * A photo was changed in the modal: it takes the place of the opener's photo with the same
     * uuid (or with replacingUuid); when replacing, the opener encodes its content again.
     */
    fun onPhotoUpdated(photo: Photo, isReplacing: Boolean, replacingUuid: String?)

    /** The modal saved the photo (edited in place when isEditing): the opener updates its copy. */
    fun onPhotoSaved(photo: Photo, isEditing: Boolean) {
        // isEditing is passed on as isReplacing, with no replacingUuid, so the opener matches the
        // photo by its own uuid.
        onPhotoUpdated(photo, isEditing, null)
    }
}
