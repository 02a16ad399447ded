/*
 * A photo upload modal that lets its opener hand in a result callback. Setting the callback also
 * stores it under one shared key in both the screen data and the screen model.
 */
package app.screens

import app.attachment.AttachmentDialog

/**
 * The photo modal a message room opens for a picked photo ("MessageRoomPhotoModal"): the photo
 * upload modal, whose upload answer goes to [resultCallback] (the room sends the uploaded
 * attachment as a message).
 */
class PhotoModalScreen : PhotoUploadViewController() {

    /** Receives the upload's answer; kept in the screen data, where the upload looks for it. */
    var resultCallback: AttachmentDialog.ResultCallback? = null
        set(value) {
            // Both maps get the value; when either one is absent that store is skipped, but the
            // property still keeps the value.
            field = value
            screenData?.data?.put(ACTION_DATA_KEY, value)
            this.screen?.data?.put(ACTION_DATA_KEY, value)
        }

    private companion object {
        /**
         * One key for both maps, so a reader of either map finds the same callback.
         */
        const val ACTION_DATA_KEY = "photo_modal_action_data"
    }
}
