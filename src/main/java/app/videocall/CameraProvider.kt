/*
 * Hands out the process-wide CameraX provider and applies a Camera2 configuration the first time
 * it is asked. The flag is read and set under a class lock, so concurrent first callers configure
 * it once. getInstance runs outside the lock on every call.
 */
package app.videocall

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

object CameraProvider {
    private var cameraInitialized = false

    @SuppressLint("UnsafeOptInUsageError")
    fun getCameraProvider(context: Context): ListenableFuture<ProcessCameraProvider> {
        synchronized(CameraProvider::class.java) {
            // CameraX is configured only once per process
            if (!cameraInitialized) {
                cameraInitialized = true
                ProcessCameraProvider.configureInstance(
                    CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).build()
                )
            }
        }
        return ProcessCameraProvider.getInstance(context)
    }
}
