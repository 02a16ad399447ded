/*
 * Runs in the usual AsyncTask order. onPreExecute on the main thread prepares the photo and the
 * button, and doInBackground makes the upload on a worker thread. onProgressUpdate and
 * onPostExecute then run back on the main thread. All state lives in the controller it was built
 * with, which each step reads again.
 */
package app.attachment

import android.os.AsyncTask
import android.util.Pair
import app.screens.PhotoUploadViewController
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.api.ApiError
import com.gardafen.members.sdk.data.VideoCallCallbacks
import org.json.JSONObject

/**
 * Uploads the photo of the photo modal (PhotoUploadViewController) to the server ("/photo_uploads",
 * a multipart call with the flow's request params and the chosen attachment type), showing the
 * progress on the modal's add button. On success the opener of the modal gets the answer: a
 * screen waiting for the result (AttachmentDialog.ResultCallback, which closes the modal itself)
 * or a photo picker field (PhotoModalViewControllerAction); any other opener just sees the modal
 * close. On failure the modal stays open with the error shown.
 */
@Suppress("DEPRECATION")
class PhotoModalCallback(private val controller: PhotoUploadViewController) : AsyncTask<Void, Int, Pair<Boolean, *>>() {

    override fun onPreExecute() {
        // The name the member gave the photo in the modal goes along as the upload's title.
        controller.photoNameView?.fieldValue?.toString()?.takeIf { it.isNotEmpty() }?.let { controller.photo.title = it }
        // Loading is shown before the upload starts and hidden first thing in onPostExecute, on
        // success and failure alike.
        controller.addToConsultButton?.showLoading()
    }

    override fun doInBackground(vararg params: Void?): Pair<Boolean, *> {
        val photo = controller.photo
        // The params go into a new map, so adding the attachment type leaves the controller's
        // request params unchanged; a null or empty type is not sent.
        val requestParams = HashMap<String, Any?>()
        controller.request?.params?.let { requestParams.putAll(it) }
        photo.type?.takeIf { it.isNotEmpty() }?.let { requestParams[ATTACHMENT_TYPE] = it }
        val listener = VideoCallCallbacks.Listener { bytesWritten, totalBytes ->
            if (totalBytes > 0) {
                // Progress is a whole percent: 3,000 of 12,000 bytes gives 25. With a total of 0
                // or below, nothing is published.
                publishProgress((bytesWritten * 100 / totalBytes).toInt().coerceIn(0, 100))
            }
        }
        return GardafenSdk.apiClient.makeMultiPartApiCall(UPLOAD_URL, photo, requestParams, listener)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Only the newest value of a batch is shown.
        values.lastOrNull()?.let { controller.addToConsultButton?.setProgress(it) }
    }

    override fun onPostExecute(result: Pair<Boolean, *>) {
        controller.addToConsultButton?.hideLoading()
        // If the modal's activity is gone, the result is dropped without any message.
        val activity = controller.activity ?: return
        val answer = result.second
        // A call reported as successful still counts as failed when its answer is not a JSON
        // object. The error text comes from an ApiError answer with a non-empty message, else from
        // the modal's generic upload error title.
        if (!result.first || answer !is JSONObject) {
            val message = (answer as? ApiError)?.message?.takeIf { it.isNotEmpty() }
            TdLog.error(this, "photo upload failed: $message")
            activity.showError(message ?: PhotoUploadViewController.uploadErrorTitle)
            return
        }
        when (val opener = controller.screen.data[ACTION_DATA]) {
            is AttachmentDialog.ResultCallback -> opener.onResult(answer)
            is PhotoModalViewControllerAction -> {
                // The saved photo goes back to the picker with isEditing before a back press
                // closes the modal.
                opener.onPhotoSaved(controller.photo, controller.isEditing)
                activity.onBackPressed()
            }
            else -> activity.onBackPressed()
        }
    }

    private companion object {
        const val UPLOAD_URL = "/photo_uploads"
        const val ATTACHMENT_TYPE = "attachment_type_cd"
        const val ACTION_DATA = "photo_modal_action_data"
    }
}
