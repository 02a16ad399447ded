/*
 * Shows a front-camera preview once video permission arrives. The view builds an inner PreviewView
 * at construction. When onPermissionGranted reports VIDEO, startCamera fetches the shared provider
 * future from CameraProvider. On the main thread, bindCamera then binds a Preview use case to the
 * inner view's surface and to the view tree's lifecycle owner.
 */
package app.videocall

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import res.DimenRes as Dimens
import ui.PermissionListener
import ui.PermissionType
import app.attachment.DimensionUtils

class CameraPreviewView(context: Context) :
    FrameLayout(context), PermissionListener {
    private val previewView: PreviewView
    /**
     * Set only after bindToLifecycle succeeds, so a failed bind lets a later VIDEO grant try
     * again.
     */
    private var cameraStarted = false

    init {
        previewView = PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FIT_CENTER
        }

        // Full width, with a fixed height taken from the preview dimension resource and centred in
        // the parent.
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            DimensionUtils.getPixelSize(context, Dimens.previewHeight)
        ).apply {
            gravity = Gravity.CENTER
        }
        this.layoutParams = layoutParams
        addView(previewView)
    }

    private fun startCamera() {
        val cameraFuture = CameraProvider.getCameraProvider(context)
        // The listener runs on the main executor after the future completes, so the get in
        // bindCamera does not wait.
        cameraFuture.addListener(
            { bindCamera(cameraFuture, this) },
            ContextCompat.getMainExecutor(context)
        )
    }

    private fun bindCamera(cameraFuture: ListenableFuture<ProcessCameraProvider>, view: CameraPreviewView) {
        val cameraProvider: ProcessCameraProvider = cameraFuture.get()
        val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(view.previewView.surfaceProvider)

        try {
            // Unbinding everything first leaves this preview as the only use case bound to the
            // shared provider.
            cameraProvider.unbindAll()
            // findViewTreeLifecycleOwner returns null while the view is not attached to a tree
            // with an owner. The resulting exception is caught and logged, and cameraStarted stays
            // false.
            cameraProvider.bindToLifecycle(view.findViewTreeLifecycleOwner()!!, cameraSelector, preview)
            cameraStarted = true
        } catch (e: Exception) {
            Log.e("CameraPreviewView", "startCamera: failed to bind use case. " + e.message)
        }
    }

    override fun onPermissionGranted(permissionType: PermissionType) {
        if (permissionType == PermissionType.VIDEO && !cameraStarted) {
            startCamera()
        }
    }

    override fun onPermissionRevoked(permissionType: PermissionType) {
        //No op
    }
}
